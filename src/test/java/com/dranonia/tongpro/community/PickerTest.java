/*
 * Checks three pickers reached while writing a post: the album folder grid that reads device
 * images, the link and file dialog, and the document list. Gallery answers the MediaStore queries
 * the album screen makes from one shared static cursor. Files are written to Robolectric's
 * external storage, so their paths and sizes are real. The second test walks a whole notice write:
 * a link, a picked PDF, then the post sent. It ends by reading the stored attachments back through
 * Board.api and fetching the uploaded file from the file host.
 */
package com.dranonia.tongpro.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvAlbumFolderGrid;
import com.dranonia.tongpro.atv.AtvDocList;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.community.AtvWrite;
import com.dranonia.tongpro.model.ImageInfo;
import com.dranonia.tongpro.util.AlertAtvAttachFileLink;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The album picker (J20), the link/file dialog (J21) and the document picker (J22). */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** The device's gallery: MediaStore rows for the images put in it or scanned by the media scanner. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so put, call and query share one set of rows. The column order is id, path,
         * display name, size, the order query copies a row in.
         */
        static final MatrixCursor ROWS = new MatrixCursor(new String[] {"_id", "_data", "_display_name", "_size"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The same cursor object is handed out on every query, so its position is moved back
            // before the first row; otherwise a second reader would start at the end.
            ROWS.moveToPosition(-1);
            // A numeric last segment, as in a URI built by ContentUris.withAppendedId, asks for
            // one item, and only rows whose id string matches are copied out.
            if (uri.getLastPathSegment().matches("\\d+")) { // one item's URI: its row
                MatrixCursor one = new MatrixCursor(ROWS.getColumnNames());
                while (ROWS.moveToNext()) {
                    if (ROWS.getString(0).equals(uri.getLastPathSegment())) {
                        one.addRow(new Object[] {ROWS.getString(0), ROWS.getString(1), ROWS.getString(2), ROWS.getString(3)});
                    }
                }
                return one;
            }
            return ROWS;
        }

        /** MediaStore.scanFile: the scanned file becomes a row, answered with its content URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            File file = new File(arg);
            // Ids follow the row count: with four rows the scanned file gets id 5, and the
            // answered URI ends in /5.
            long id = ROWS.getCount() + 1;
            ROWS.addRow(new Object[] {String.valueOf(id), file.getAbsolutePath(), file.getName(), String.valueOf(file.length())});
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        static void put(long id, File file) throws Exception {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A 20×20 PNG makes a real, non-empty image file, and its length is stored as the
                // size.
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ROWS.addRow(new Object[] {String.valueOf(id), file.getAbsolutePath(), file.getName(), String.valueOf(file.length())});
        }
    }

    @Before
    public void signIn() throws Exception {
        Host.restartServer();
        Host.signInAs("teacher01", "teach1234");
    }

    @Test
    public void galleryFoldersListAndPicksStopAtTheLimit() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        Gallery.put(1, new File(root, "DCIM/Camera/a.png"));
        Gallery.put(2, new File(root, "DCIM/Camera/b.png"));
        Gallery.put(3, new File(root, "Pictures/Kakao/c.png"));
        Gallery.ROWS.addRow(new Object[] {"9", null, "d.png", "10"}); // a row without a file path: left out
        // Registers Gallery under the authority media, the one MediaStore URIs use, so the app's
        // image queries reach it.
        Robolectric.buildContentProvider(Gallery.class).create("media");

        // An empty earlier selection and MAX_COUNT 2 allow at most two images to be picked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvAlbumFolderGrid.class)
                .putExtra("UPLOAD_IMAGE_LIST", new ArrayList<ImageInfo>()).putExtra("MAX_COUNT", 2);
        AtvAlbumFolderGrid album = Host.launch(intent);
        ListView folders = album.findViewById(R.id.folderList);
        // Waits up to 8000 ms for three rows: the all-images row plus the Camera and Kakao
        // folders, with the pathless row adding none.
        Host.idleUntil(() -> folders.getVisibility() == View.VISIBLE && folders.getChildCount() == 3, 8000);
        String shown = Board.texts(album);
        assertTrue(shown, shown.contains("전체") && shown.contains("Camera") && shown.contains("Kakao"));

        folders.performItemClick(folders.getChildAt(0), 0, 0); // 전체
        Board.idle();
        GridView grid = album.findViewById(R.id.folderGrid);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            Board.idle();
        }
        // The grid shows the three images that have a path, and the third tap passes MAX_COUNT 2
        // and brings up the limit alert.
        assertTrue(Board.dialogTexts().contains("파일 첨부는 2개까지 선택 가능합니다"));
        Board.ok();
        album.findViewById(R.id.btn_top_right_txt).performClick();
        @SuppressWarnings("unchecked")
        ArrayList<ImageInfo> picked = (ArrayList<ImageInfo>) shadowOf(album).getResultIntent().getSerializableExtra("UPLOAD_IMAGE_LIST");
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(2, picked.size());
        assertEquals(new File(root, "DCIM/Camera/a.png").getAbsolutePath(), picked.get(0).getImagePath());
        // The result keeps the order of picking: a.png first, and the second pick numbered 2.
        assertEquals(2, (int) picked.get(1).getImgNumber());
    }

    @Test
    public void aLinkAndAPickedDocumentGoOutWithANotice() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/plan.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4 plan".getBytes("UTF-8"));

        AtvList list = Host.launch(Board.listIntent(4));
        list.findViewById(R.id.btn_custom_floating).performClick();
        AtvWrite write = Board.open(list, AtvWrite.class, 1006);
        ViewGroup menu = write.findViewById(R.id.menuAddItem);

        menu.getChildAt(2).performClick(); // 링크
        // Request code 1004 opens this dialog for links; further below, code 1003 opens the same
        // dialog for files.
        AlertAtvAttachFileLink links = Board.open(write, AlertAtvAttachFileLink.class, 1004);
        EditText first = links.findViewById(R.id.section_1).findViewById(R.id.inputBox);
        EditText second = links.findViewById(R.id.section_2).findViewById(R.id.inputBox);
        first.setText("https://example.com/plan");
        second.setText("not a link");
        links.findViewById(R.id.btnAlertSave).performClick();
        // One malformed entry blocks the save with a toast; an empty entry does not.
        assertEquals("URL 형식이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        second.setText("");
        links.findViewById(R.id.btnAlertSave).performClick();
        // The result keeps both slots in order, the cleared one as an empty string, which the
        // write screen counts as 링크 1/2.
        assertEquals("[https://example.com/plan, ]", Board.giveBack(links, write).getStringArrayListExtra("URL_LINK_LIST").toString());

        menu.getChildAt(3).performClick(); // 파일
        Host.launch(shadowOf(write).getNextStartedActivity()); // the permission prompt, granted
        AlertAtvAttachFileLink files = Board.open(write, AlertAtvAttachFileLink.class, 1003);
        files.findViewById(R.id.section_2).findViewById(R.id.btnAttachFile).performClick(); // the second box
        // The attach button of the second box starts the document list with request code 1, and
        // the picked file comes back with INDEX 1 for that box.
        AtvDocList docs = Board.open(files, AtvDocList.class, 1);
        ListView found = docs.findViewById(R.id.doc_list);
        Host.idleUntil(() -> found.getChildCount() > 0, 8000);
        assertTrue(Board.texts(docs).contains("plan.pdf"));
        assertEquals(1, found.getCount());
        found.performItemClick(found.getChildAt(0), 0, 0);
        Intent doc = shadowOf(docs).getResultIntent();
        assertEquals(pdf.getAbsolutePath(), doc.getStringExtra("FILE_PATH"));
        // The file holds the 13 bytes of "%PDF-1.4 plan", shown as 13 / 1000 = 0.013KB.
        assertEquals("0.013KB", doc.getStringExtra("FILE_SIZE"));
        assertEquals(1, doc.getIntExtra("INDEX", -1));
        Board.giveBack(docs, files);
        files.findViewById(R.id.btnAlertSave).performClick();
        Board.giveBack(files, write);
        String shown = Board.texts(write);
        assertTrue(shown, shown.contains("링크 1/2") && shown.contains("파일첨부 1/2"));

        ((EditText) write.findViewById(R.id.edtTitle)).setText("학습 계획");
        ((EditText) write.findViewById(R.id.edtContent)).setText("첨부를 확인해 주세요.");
        write.findViewById(R.id.btn_top_right_txt).performClick();
        // Sending stores the notice with its attachments, and the looper runs until the 등록되었습니다.
        // alert appears, for up to 8000 ms.
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("등록되었습니다."), 8000));
        JSONObject row = Board.api(1001, "GetCommunityList", "cd_communityTypeID", 4).getJSONArray("entity").getJSONObject(0);
        // The newest notice is the first row of the list, and its attachments are read through
        // GetCommunityInfo.
        JSONArray attach = Board.api(1001, "GetCommunityInfo", "cmt_communityID", row.getInt("cmt_communityID")).getJSONArray("entityAttach");
        assertEquals(2, attach.length());
        assertEquals("https://example.com/plan", attach.getJSONObject(0).getString("cmta_attachInfo"));
        assertEquals("plan.pdf", attach.getJSONObject(1).getString("cmta_attachName"));
        // The file attachment's info is a path on the file host, and a GET on it must answer 200.
        assertEquals(200, Board.fetch(attach.getJSONObject(1).getString("cmta_attachInfo")));
        assertEquals(View.VISIBLE, write.findViewById(R.id.layoutAttachWrap).getVisibility());
    }
}
