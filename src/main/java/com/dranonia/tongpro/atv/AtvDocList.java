/*
 * Lets the user pick a document file from external storage and returns it to the calling screen.
 * DocLoadTask walks the storage root on a background thread through scanFiles. It keeps files with
 * one of the listed office, text or PDF extensions whose size is above zero and below 3 MB, and
 * appends them to the shared fileItems list. On the UI thread the task wraps that same list in
 * DocListAdapter and shows the ListView. Tapping a row returns its name, path, formatted size and
 * the INDEX extra received at launch as an OK result, then finishes.
 */
package com.dranonia.tongpro.atv;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.model.FileInfo;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.DeviceUtils;
import com.dranonia.tongpro.util.FileOpener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/*
* 요구사항 :
*
* 1. 3 Mb용량 이하 파일목록만 표시한다.
*
* */
public class AtvDocList extends BaseActivity {
    /******************************************************
     ***  Member variables
     ******************************************************/
    private ArrayList<FileInfo> fileItems;
    private ListView listView= null;
    private String rootPath = "";
    private DocListAdapter adapter = null;

    /**
     * INDEX extra from the launching intent, put back unchanged into the result intent.
     */
    private int index = 0;

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_doc_list);
    }

    @Override
    protected void onInitListeners() {
        titleText.setText("파일 첨부");

        // DocLoadTask reads this field rather than its execute argument, so it must be set before
        // execute is called.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
        // onPreExecute runs on this thread before the scan and dereferences listView, so
        // onInitContent must already have assigned it.
        new DocLoadTask().execute(rootPath);
    }

    @Override
    protected boolean shouldLoadData() {
        // getExtras() is null when the intent carries no extras, so the launcher must supply them;
        // if extras exist but lack INDEX, getInt yields 0.
        index = getIntent().getExtras().getInt("INDEX");
        return true;
    }

    @Override
    protected void onInitContent() {
        listView =  findViewById(R.id.doc_list);
        TextView docTxtView = findViewById(R.id.docTxt);
    }

    @Override
    protected void onLoadData() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                Logger.logError("kwm_리스트 클릭 : "+ fileItems.get(position));
                Intent intent = new Intent();
                intent.putExtra("INDEX", index);
                // The position indexes fileItems directly because the adapter was built on that
                // same list object.
                intent.putExtra("FILE_NAME", fileItems.get(position).getFileName());
                intent.putExtra("FILE_PATH", fileItems.get(position).getFilePath());
                // FILE_SIZE carries the formatted size text such as "512KB", not a byte count.
                intent.putExtra("FILE_SIZE",fileItems.get(position).getFileSize());
                // The caller receives RESULT_OK with these extras once finish() closes this
                // screen.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Whole kilobytes are truncated first, and megabytes are derived from that truncated value.
     * For example, 500 bytes gives intSize 0, so the exact fraction prints as 0.488KB. 524288
     * bytes gives 512 and prints 512KB. 2621440 bytes gives 2560 KB, which is 2.5 MB and prints
     * 2.50MB. String.format uses the default locale, so the decimal separator may be a comma.
     */
    public String formatSize(long size) {
        int intSize = (int) (size / 1024);
        float floatSize = (float) (size / 1024.0);
        float sizeInMb = (float)(intSize / 1024.0);
        String suffix=null;
        String fileSize=null;


        // Below 1024 whole KB the result stays in kilobytes, and sub-kilobyte sizes get three
        // decimals instead of printing 0KB.
        if(sizeInMb < 1) {
            suffix = "KB";
            if(intSize == 0) {
                fileSize = String.format("%.3f", floatSize) + suffix;
                return fileSize;
            }else {
                fileSize = intSize + suffix;
                return fileSize;
            }
        } else{
            suffix="MB";
            fileSize=String.format("%.2f", sizeInMb)+suffix;
            return fileSize;

        }
    }

    /**
     * Matching is case-sensitive against lowercase keys. Any unmatched extension falls back to the
     * text icon, and a null argument would throw from the String switch.
     */
    public Drawable getFileIcon(String fileExtension) {
        int resIcon = R.drawable.ic_txt;

        switch (fileExtension) {
            case "pdf":
                resIcon = R.drawable.ic_pdf;
                break;
            case "txt":
                resIcon = R.drawable.ic_txt;
                break;
            case "hwp":
                resIcon = R.drawable.ic_hwp;
                break;
            case "doc":
            case "docx":
                resIcon = R.drawable.ic_docx;
                break;
            case "xls":
            case "xlsx":
                resIcon = R.drawable.ic_xlsx;
                break;
            case "ppt":
            case "pptx":
                resIcon = R.drawable.ic_pptx;
                break;
            default:
                resIcon = R.drawable.ic_txt;
        }
        return DeviceUtils.getDrawableCompat(AtvDocList.this, resIcon);
    }

    /**
     * A depth-first walk that appends matches to the fileItems field instead of returning them, so
     * that list must exist first; DocLoadTask.onPreExecute creates it. Subdirectories are recursed
     * inline during the name-ordered loop, so a folder's contents appear where that folder's name
     * sorts among its siblings.
     */
    public void scanFiles(String rootPath){
        File[] fileList = new File(rootPath).listFiles();

        // 읽을 수 없는 폴더는 건너뜀
        if (fileList == null) return;

        // Comparator를 이용해 이름순으로 정렬
        fileList = sortFiles(fileList, 0);

        ArrayList<FileInfo> listfiles = new ArrayList<>();
        ArrayList<String> listDirs =  new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm");

        //List형으로 파일의 이름, 크기, 절대경로를 담음
        for (File file : fileList) {
            String currentFile = file.getName();
            String fullPath = file.getPath();
            long fileSize = file.length();
            long date = file.lastModified();

            // Dot-prefixed names are skipped before the directory check, so hidden folders are
            // never descended into.
            if(currentFile.startsWith("."))continue;
            // 3 * 1024 * 1024 is 3145728 bytes on the next branch. Because the bound is exclusive
            // and zero-length files are dropped, a file of exactly 3 MB is left out.
            if(file.isDirectory()){
                scanFiles(fullPath);
            }else if (fileSize < (3 * 1024 * 1024) && fileSize > 0) {
                String extension = FileOpener.getFileExtension(currentFile);

                if(file.isDirectory() || "hwp".equals(extension) || "txt".equals(extension) || "doc".equals(extension)
                        || "docx".equals(extension) || "xls".equals(extension) || "xlsx".equals(extension)
                        || "ppt".equals(extension) || "pptx".equals(extension) || "pdf".equals(extension)) {

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(currentFile);
                    fileInfo.setFilePath(fullPath);
                    fileInfo.setFileSize(formatSize(fileSize)); // 파일사이즈 게산
                    fileInfo.setFileDate(sdf.format(date)); // 최근수정날짜

                    Drawable drawable = null;

                    if (file.isDirectory()) {
                        fileInfo.setSelected(true);
                        drawable = DeviceUtils.getDrawableCompat(AtvDocList.this, R.drawable.ic_folder);
                    } else {
                        // Unselected items get their size and date shown by getView.
                        fileInfo.setSelected(false);
                        drawable = getFileIcon(extension);
                    }

                    fileInfo.setIcon(drawable);
                    // Items are appended in visiting order, and that order is the list order on
                    // screen.
                    fileItems.add(fileInfo);
                }
            }
        }

        // This runs at the end of every recursive call, so the list so far is logged once per
        // directory visited.
        Logger.logDebug("전체 문서 파일리스트 : "+fileItems.toString());
    }

    //****************************************************************
//    파일리스트 정렬 Comparator 종용
//****************************************************************
    public File[] sortFiles(File[] files, final int sort_opt){
        // Sorts the passed array in place and returns the same reference. Option 0 compares names
        // with String.compareTo, so uppercase sorts before lowercase, putting B before a. Option 1
        // compares lastModified as decimal text. Any other option leaves both keys empty, and
        // because Arrays.sort on objects is stable, the original order is kept.
        Arrays.sort(files, new Comparator(){
            public int compare(Object lhs, Object rhs){
                File f1 = (File)lhs;
                File f2 = (File)rhs;
                String key1 = "";
                String key2 = "";
                if(sort_opt == 0){
                    key1 = f1.getName();
                    key2 = f2.getName();
                }else if(sort_opt == 1){
                    key1 = "" + f1.lastModified();
                    key2 = "" + f2.lastModified();
                }

                return key1.compareTo(key2);
            }
        });

        return files;
    }


    public class DocLoadTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // The list is hidden while scanning and shown again in onPostExecute.
            listView.setVisibility(View.GONE);
            // A fresh list is made for each run. scanFiles fills it on the background thread, and
            // the adapter and click handler read it later on the UI thread.
            fileItems = new ArrayList<>();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // params is ignored here; the scan uses the rootPath field.
            scanFiles(rootPath);
            // The result carries nothing, and onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The adapter holds this same list, not a copy, which lets onItemClick map a row
            // position straight into fileItems.
            adapter = new DocListAdapter(fileItems);
            listView.setAdapter(adapter);

            Logger.logDebug("전체 문서 파일의 개수 = "+fileItems.size());
            Logger.logDebug("전체 문서 파일리스트 : "+fileItems.toString());

            listView.setVisibility(View.VISIBLE);

        }
    }

    class DocListAdapter extends BaseAdapter {
        private ArrayList<FileInfo> items = null;

        public DocListAdapter(ArrayList<FileInfo> items){
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout layoutSubInfo;
            TextView txtViewNm;
            TextView txtViewPath;
            TextView txtViewSize;
            ImageView imgIcon;
            Context context = parent.getContext();

            if (null == convertView) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_doc_list, parent, false);

                layoutSubInfo = convertView.findViewById(R.id.layoutFileSubInfo);
                txtViewNm = convertView.findViewById(R.id.txtFileNm);
                // The txtFileDate view is kept as txtViewSize (dateText) and shows the date, while
                // the txtFilePath view (pathText) shows the formatted size.
                txtViewSize = convertView.findViewById(R.id.txtFileDate);
                txtViewPath = convertView.findViewById(R.id.txtFilePath);
                imgIcon = convertView.findViewById(R.id.FileIcon);

                ViewHolder holder = new ViewHolder();
                holder.subInfoLayout = layoutSubInfo;
                holder.nameText = txtViewNm;
                holder.pathText = txtViewPath;
                holder.dateText = txtViewSize;
                holder.iconView = imgIcon;
                convertView.setTag(holder);
            }else {
                final ViewHolder holder = (ViewHolder)convertView.getTag();
                layoutSubInfo = holder.subInfoLayout;
                txtViewNm = holder.nameText;
                txtViewPath = holder.pathText;
                txtViewSize = holder.dateText;
                imgIcon = holder.iconView;
            }


            boolean check = items.get(position).isSelected();
            String nm = items.get(position).getFileName();
            String path = items.get(position).getFilePath();
            String size = items.get(position).getFileSize();
            String date = items.get(position).getFileDate();
            Drawable icon = items.get(position).getIcon();

            txtViewNm.setText(nm);
            imgIcon.setImageDrawable(icon);

            // Selected items hide the sub-info row and clear both texts, so a recycled row shows
            // nothing left over from its previous item.
            if (check == true) {
                layoutSubInfo.setVisibility(View.GONE);
                txtViewPath.setText("");
                txtViewSize.setText("");
            }else {
                if (date != null) {
                    layoutSubInfo.setVisibility(View.VISIBLE);
                    txtViewPath.setText(size);
                    txtViewSize.setText(date);
                }else {
                    // With no date, both texts are cleared, but subInfoLayout keeps whatever
                    // visibility the recycled row last had.
                    txtViewPath.setText("");
                    txtViewSize.setText("");
                }
            }

            return convertView;
        }

        private class ViewHolder{
            LinearLayout subInfoLayout;
            TextView nameText;
            TextView pathText;
            TextView dateText;
            ImageView iconView;
        }
    }
}
