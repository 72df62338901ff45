/*
 * Shows one community post and lets the user act on it. shouldLoadData reads the intent extras and
 * reports whether a positive post id was found. onInitListeners wires the buttons, and onLoadData
 * calls loadPost, whose bindPost fills postInfo, attachList, likeList and myLikeNumber and redraws
 * every section. Comment, sticker and delete requests each redraw from the arrays in the server's
 * reply. Each successful change calls markChanged, so the screen that opened this one receives
 * RESULT_OK.
 */
package com.dranonia.tongpro.atv.community;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.api.ApiRequestFactory;
import com.dranonia.tongpro.api.request.HttpRequestClient;
import com.dranonia.tongpro.api.request.ResponseCallback;
import com.dranonia.tongpro.atv.AtvShowPhoto;
import com.dranonia.tongpro.atv.BaseActivity;
import com.dranonia.tongpro.config.ApiConstants;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.FileDownloadTask;
import com.dranonia.tongpro.util.ImageUtils;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.Logger;
import com.dranonia.tongpro.util.MiscUtils;
import com.dranonia.tongpro.util.StringDateUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 커뮤니티 (앨범 / 알림장 / 과제) 상세 화면<br>
 * 1. 게시물 내용, 사진, 링크, 첨부파일, 스티커, 댓글 보여주기
 * 2. 스티커 / 댓글 등록, 삭제
 * 3. 작성자 : 수정, 삭제 / 선생님 : 확인자 보기, 알림 다시 보내기
 */
public class AtvDetail extends BaseActivity {

    /**
     * Prefix for the error logs written when a comment, sticker or delete request fails.
     */
    private static final String TAG = "AtvDetail";

    // 수정화면 요청코드
    private static final int REQUEST_MODIFY = 1007;

    // 스티커 번호(1~5) 별 이름
    private static final String[] STICKER_NAMES = {"좋아요", "감사해요", "감동이야", "멋져요", "파이팅"};

    /**
     * Read from the intent and set as the screen title in onInitListeners; bindPost may replace
     * it.
     */
    private String title;
    /**
     * Starts as the intent's type. It can be replaced by the row's replyCommunityTypeID for type
     * 11, and by the server's cd_communityTypeID in bindPost.
     */
    private int communityType = -1;
    /**
     * Key sent with every request on this screen; loading goes ahead only when it is positive.
     */
    private int communityId = -1;
    /**
     * A value of zero or less is replaced by the logged-in school in onInitListeners.
     */
    private int postSchoolId = -1;
    /**
     * A negative value is replaced by the logged-in user type. It decides whether the teacher
     * buttons are shown (10 to 20).
     */
    private int postUserType = -1;

    /**
     * Set by bindPost. The modify, read-user and push listeners read it.
     */
    private JSONObject postInfo;                    // 게시물 정보 (entity[0])
    private JSONArray attachList = new JSONArray(); // 첨부 (1: URL, 2: 파일, 3: 사진)
    private JSONArray likeList = new JSONArray();   // 스티커 목록
    /**
     * Compared with sticker numbers 1 to 5, both to highlight one sticker and to turn a second tap
     * on it into a cancel.
     */
    private int myLikeNumber = 0;                   // 내가 누른 스티커 (0: 없음)

    // 답글 대상 댓글 (null 이면 일반 댓글)
    private JSONObject replyComment = null;

    private TextView titleView;
    private TextView writerText;
    private TextView targetText;
    private Button modifyButton;
    private Button deleteButton;
    private Button readUserButton;
    private Button pushButton;
    private LinearLayout photoLayout;
    private TextView contentsText;
    private LinearLayout attachLayout;
    private LinearLayout stickerLayout;
    private TextView stickerCountText;
    private TextView commentCountText;
    private LinearLayout commentLayout;
    private EditText commentEdit;
    private Button commentSendButton;

    @Override
    protected void onInitViews() {
        addCenterView(R.layout.atv_detail);
    }

    @Override
    protected boolean shouldLoadData() {
        // Logs the extras before they are read.
        Logger.logIntent(getIntent());
        title = getIntent().getStringExtra("BUNDLE_KEY_TITLE");
        communityType = getIntent().getIntExtra("BUNDLE_KEY_TYPE", -1);
        postSchoolId = getIntent().getIntExtra("BUNDLE_KEY_SCHOOL_ID", -1);
        postUserType = getIntent().getIntExtra("BUNDLE_KEY_USER_TYPE", -1);

        // 목록 / 알림 목록에서 온 경우 : 목록 행의 JSON, 푸시에서 온 경우 : int cmt_communityID
        JSONObject rowInfo = JsonUtil.parseObject(getIntent().getStringExtra("BUNDLE_KEY_JSON"));
        // A list row gives the id inside its JSON; otherwise the id is read as a plain int extra.
        if (rowInfo != null) {
            communityId = JsonUtil.getIntOrDefault(rowInfo, "cmt_communityID", -1);
            // 댓글 알림(11) 은 원글의 종류로 연다
            if (communityType == 11) {
                // Falls back to the current type, so a row without replyCommunityTypeID keeps type
                // 11 until bindPost reads the server's type.
                communityType = JsonUtil.getIntOrDefault(rowInfo, "replyCommunityTypeID", communityType);
            }
        } else {
            // The default -1 makes shouldLoadData return false.
            communityId = getIntent().getIntExtra("cmt_communityID", -1);
        }
        // True only for a positive id. Zero, -1 and any missing extra all stop the load.
        return (communityId > 0);
    }

    @Override
    protected void onInitContent() {
        titleView = findViewById(R.id.txt_detail_title);
        writerText = findViewById(R.id.txt_detail_writer);
        targetText = findViewById(R.id.txt_detail_target);
        modifyButton = findViewById(R.id.btn_detail_modify);
        deleteButton = findViewById(R.id.btn_detail_delete);
        readUserButton = findViewById(R.id.btn_detail_read);
        pushButton = findViewById(R.id.btn_detail_push);
        photoLayout = findViewById(R.id.layout_detail_photos);
        contentsText = findViewById(R.id.txt_detail_contents);
        attachLayout = findViewById(R.id.layout_detail_attach);
        stickerLayout = findViewById(R.id.layout_detail_stickers);
        stickerCountText = findViewById(R.id.txt_detail_sticker_count);
        commentCountText = findViewById(R.id.txt_detail_comment_count);
        commentLayout = findViewById(R.id.layout_detail_comments);
        commentEdit = findViewById(R.id.edt_detail_comment);
        commentSendButton = findViewById(R.id.btn_detail_comment_send);
    }

    @Override
    protected void onInitListeners() {
        // Shows the title from the intent; bindPost may later replace it with the server's type
        // name.
        setTitleText(title);

        // 전달받은 값이 없으면 현재 로그인 학원 정보 사용
        if (postSchoolId <= 0) {
            // schoolId and userType are the logged-in values held by the base activity.
            postSchoolId = schoolId;
        }
        if (postUserType < 0) {
            postUserType = userType;
        }

        // 수정
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the post and its attachments as JSON strings. A RESULT_OK reply is
                // handled in onActivityResult.
                Intent intent = new Intent();
                intent.setClass(AtvDetail.this, AtvModify.class);
                intent.putExtra("BUNDLE_KEY_TYPE", communityType);
                intent.putExtra("BUNDLE_KEY_INDEX", communityId);
                intent.putExtra("BUNDLE_KEY_JSON", postInfo.toString());
                intent.putExtra("BUNDLE_KEY_DATA", attachList.toString());
                startActivityForResult(intent, REQUEST_MODIFY);
            }
        });

        // 삭제
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil alertUtil = new AlertUtil();
                alertUtil.setClickListener(new AlertUtil.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only which == 1 goes on to deletePost; any other value closes the dialog
                        // without a request.
                        if (which == 1) {
                            deletePost();
                        }
                    }
                });
                alertUtil.showBasicNoTitleDialog(AtvDetail.this, "게시물을 삭제하시겠습니까?", "삭제", "취소", true);
            }
        });

        // 확인자 / 미확인자 목록
        readUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // targetTypeID falls back to 0 when the post has no cmt_targetTypeID.
                intent.setClass(AtvDetail.this, AtvReadUserController.class);
                intent.putExtra("BUNDLE_KEY_TYPE", communityType);
                intent.putExtra("BUNDLE_KEY_NO", communityId);
                intent.putExtra("targetTypeID", JsonUtil.getIntOrDefault(postInfo, "cmt_targetTypeID", 0));
                startActivity(intent);
            }
        });

        // 알림 다시 보내기
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AtvDetail.this, AtvSendMessage.class);
                intent.putExtra("BUNDLE_KEY_TITLE", "알림 보내기");
                // Falls back to "전체" when the post has no target name.
                intent.putExtra("pushName", JsonUtil.getStringOrDefault(postInfo, "targetName", "전체"));
                intent.putExtra("cmt_communityID", communityId);
                startActivity(intent);
            }
        });

        // 스티커 누른 사람 목록
        stickerCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stickers there is nobody to list, so the tap does nothing.
                if (likeList.length() == 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(AtvDetail.this, AtvStickerList.class);
                intent.putExtra("BUNDLE_KEY_JSON", likeList.toString());
                startActivity(intent);
            }
        });

        // 댓글 / 답글 등록
        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so text made only of spaces is rejected like empty text.
                String text = commentEdit.getText().toString().trim();
                if (StringDateUtils.isEmpty(text)) {
                    AlertUtil.showShortToast(AtvDetail.this, "댓글 내용을 입력해 주세요.");
                    return;
                }
                // A chosen reply target sends procType 2 with that comment's author number and
                // comment id; otherwise procType 1 is sent with zeros for both.
                if (replyComment != null) {
                    sendComment(2, text, JsonUtil.getInt(replyComment, "u_userNumber"),
                            JsonUtil.getInt(replyComment, "cmtc_commentID"), 0);
                } else {
                    sendComment(1, text, 0, 0, 0);
                }
            }
        });
    }

    @Override
    protected void onLoadData() {
        loadPost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a save confirmed with RESULT_OK marks the list changed and reloads. A cancelled
        // edit leaves the screen as it is.
        if (requestCode == REQUEST_MODIFY && resultCode == RESULT_OK) {
            markChanged();
            loadPost();
        }
    }

    /**
     * 삭제, 수정, 댓글, 스티커 등 변경된 경우 목록에서 새로 불러오도록 결과를 설정한다.
     */
    private void markChanged() {
        // Calling this more than once is harmless, because it sets the same result each time.
        setResult(RESULT_OK);
    }

    /**
     * 게시물 상세 조회
     */
    private void loadPost() {
        // appNumber comes from the base activity. The school sent is the post's school, after the
        // fallback in onInitListeners.
        HttpRequestClient client = ApiRequestFactory.getInstance(this).getCommunityInfo(appNumber, postSchoolId, communityId);
        client.showProgress(this);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                // The post is the first element of "entity". A code of zero or less, or no such
                // element, shows a dialog that finishes the screen when it is closed.
                JSONObject post = JsonUtil.getObjectAt(JsonUtil.getArray(json, "entity"), 0);
                if (code <= 0 || post == null) {
                    AlertUtil alertUtil = new AlertUtil();
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertUtil.showConfirm(AtvDetail.this, StringDateUtils.isEmpty(message) ? "게시물 정보가 없습니다." : message);
                    return;
                }
                bindPost(json, post);
            }

            @Override
            protected void onError(Call call, String message) {
                // A transport failure, as opposed to a server error code, goes to the base
                // activity's retry-or-exit handling.
                showRetryAndExit();
            }
        });
    }

    /**
     * 조회 결과를 화면에 표시한다.
     */
    private void bindPost(JSONObject json, JSONObject post) {
        // Both the post and its attachments are replaced, so a reload after a modify drops the old
        // attachments.
        postInfo = post;
        attachList = arrayOrEmpty(JsonUtil.getArray(json, "entityAttach"));

        // The server's type wins when it is positive and differs. For example, type 11 becomes 4
        // and the title becomes "알림장"; 1 gives "앨범", and any other type gives "과제".
        int type = JsonUtil.getIntOrDefault(post, "cd_communityTypeID", communityType);
        if (type > 0 && type != communityType) {
            communityType = type;
            setTitleText(communityType == 1 ? "앨범" : (communityType == 4 ? "알림장" : "과제"));
        }

        titleView.setText(JsonUtil.getStringOrDefault(post, "cmt_title", ""));
        // Prefers cmt_registFullDT, then cmt_registDT, then an empty string.
        writerText.setText(JsonUtil.getStringOrDefault(post, "writerName", "") + "  "
                + JsonUtil.getStringOrDefault(post, "cmt_registFullDT", JsonUtil.getStringOrDefault(post, "cmt_registDT", "")));
        String target = JsonUtil.getStringOrDefault(post, "targetName", "전체");
        String studentClassName = JsonUtil.getStringOrDefault(post, "studentClassName", "");
        targetText.setText("대상 : " + target + (StringDateUtils.isEmpty(studentClassName) ? "" : " (" + studentClassName + ")"));
        contentsText.setText(JsonUtil.getStringOrDefault(post, "cmt_contents", ""));

        // 작성자 : 수정 / 삭제
        boolean isWriter = JsonUtil.getInt(post, "isMine") == 1
                || userNumber.equals(JsonUtil.getStringOrDefault(post, "u_userNumber", ""));
        // The writer is known either from isMine == 1 or from the post's u_userNumber matching the
        // logged-in userNumber.
        modifyButton.setVisibility(isWriter ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(isWriter ? View.VISIBLE : View.GONE);

        // 선생님 (10 ~ 20) : 확인자 / 알림 보내기
        boolean isTeacher = postUserType >= 10 && postUserType <= 20;
        // Teacher types are 10 to 20, inclusive at both ends.
        readUserButton.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
        pushButton.setVisibility(isTeacher ? View.VISIBLE : View.GONE);
        // The label shows read over not-read counts, not read over total; 3 read and 2 not read
        // gives "확인자 3/2".
        readUserButton.setText("확인자 " + JsonUtil.getIntOrDefault(json, "readTotalCount", 0)
                + "/" + JsonUtil.getIntOrDefault(json, "notReadTotalCount", 0));

        // Reads attachList, which was set above, so this call must come after that assignment.
        bindAttachments();

        // The top-level myLikeNumber wins; the post's own field is the fallback. This must be set
        // before bindStickers, which highlights from it.
        myLikeNumber = JsonUtil.getIntOrDefault(json, "myLikeNumber", JsonUtil.getInt(post, "myLikeNumber"));
        bindStickers(arrayOrEmpty(JsonUtil.getArray(json, "entityLike")));
        bindComments(arrayOrEmpty(JsonUtil.getArray(json, "entityComment")));
    }

    /**
     * 사진 (썸네일, 누르면 크게 보기), 링크, 첨부파일
     */
    private void bindAttachments() {
        // Both containers are cleared first, so a reload does not duplicate photos or rows.
        photoLayout.removeAllViews();
        attachLayout.removeAllViews();

        // One list is shared by every photo's click listener, so the viewer always gets all
        // photos. Each photo records its index at the moment it is added: attachments [link,
        // photo, photo] give positions 0 and 1.
        final ArrayList<String> photoPaths = new ArrayList<String>();
        for (int i = 0; i < attachList.length(); i++) {
            final JSONObject attach = JsonUtil.getObjectAt(attachList, i);
            final String info = JsonUtil.getStringOrDefault(attach, "cmta_attachInfo", "");
            // Attachments with empty info are skipped before the switch, so they take no photo
            // position.
            if (StringDateUtils.isEmpty(info)) {
                continue;
            }
            switch (JsonUtil.getInt(attach, "cmta_attachTypeID")) {
                case 3: // 사진
                    final int position = photoPaths.size();
                    photoPaths.add(info);

                    ImageView photoView = new ImageView(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, MiscUtils.dpToPx(this, 220));
                    params.topMargin = MiscUtils.dpToPx(this, 8);
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoView.setBackgroundColor(Color.parseColor("#eeeeee"));
                    photoLayout.addView(photoView, params);
                    // The thumbnail is requested at width 320, while the viewer receives the
                    // unconverted paths.
                    Glide.with(this).load(ImageUtils.convertImageUrlWithWidth(info, 320)).centerCrop().into(photoView);

                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(AtvDetail.this, AtvShowPhoto.class);
                            intent.putExtra("BUNDLE_KEY_IMAGE_LIST", photoPaths);
                            intent.putExtra("BUNDLE_KEY_POSITION", position);
                            startActivity(intent);
                        }
                    });
                    break;

                case 1: // 링크
                    addAttachRow("링크 : " + info).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MiscUtils.openUrl(AtvDetail.this, StringDateUtils.isHttpUrl(info) ? info : "http://" + info);
                        }
                    });
                    break;

                case 2: // 파일 : 내려받은 후 열기
                    // Without cmta_attachName, the last path segment of the info is used as the
                    // file name.
                    final String fileName = JsonUtil.getStringOrDefault(attach, "cmta_attachName", new File(info).getName());
                    String size = JsonUtil.getStringOrDefault(attach, "cmta_attachSize", "");
                    addAttachRow("파일 : " + fileName + (StringDateUtils.isEmpty(size) ? "" : " (" + size + ")"))
                            .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The lower-case check also matches "https"; any other value is
                            // treated as a path on the file server.
                            String url = info.toLowerCase().startsWith("http") ? info : ApiConstants.fileServerUrl + info;
                            // Files go to the app's own external downloads folder.
                            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            new FileDownloadTask(AtvDetail.this).execute(url, dir.getAbsolutePath(), fileName);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the new row so the caller can attach its own click action.
     */
    private TextView addAttachRow(String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(14);
        row.setTextColor(Color.parseColor("#3f51b5"));
        row.setSingleLine(true);
        row.setPadding(0, MiscUtils.dpToPx(this, 6), 0, MiscUtils.dpToPx(this, 6));
        attachLayout.addView(row);
        return row;
    }

    /**
     * 스티커 5종 (개수, 내가 누른 스티커 표시) 과 스티커 누른 사람 수
     */
    private void bindStickers(JSONArray likes) {
        likeList = likes;
        // One slot larger than the name list, so numbers 1 to 5 index directly and slot 0 stays
        // unused.
        int[] counts = new int[STICKER_NAMES.length + 1];
        for (int i = 0; i < likeList.length(); i++) {
            int number = JsonUtil.getInt(JsonUtil.getObjectAt(likeList, i), "cmtl_likeNumber");
            // Numbers outside 1 to 5 are not counted. Likes numbered 2, 2, 5 and 7 give counts[2]
            // = 2 and counts[5] = 1.
            if (number > 0 && number < counts.length) {
                counts[number]++;
            }
        }

        stickerLayout.removeAllViews();
        // Each sticker gets weight 1, so the five share the row's width equally.
        for (int i = 1; i <= STICKER_NAMES.length; i++) {
            final int number = i;
            TextView sticker = new TextView(this);
            sticker.setText(STICKER_NAMES[i - 1] + "\n" + counts[i]);
            sticker.setGravity(Gravity.CENTER);
            sticker.setTextSize(12);
            sticker.setPadding(0, MiscUtils.dpToPx(this, 6), 0, MiscUtils.dpToPx(this, 6));
            boolean selected = (number == myLikeNumber);
            sticker.setSelected(selected);
            sticker.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            sticker.setTextColor(Color.parseColor(selected ? "#e0788c" : "#666666"));
            sticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 같은 스티커를 다시 누르면 취소
                    sendSticker(number == myLikeNumber ? 0 : number);
                }
            });
            stickerLayout.addView(sticker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Counts every like row, including any whose number was not tallied above.
        stickerCountText.setText("스티커 " + likeList.length() + "명 >");
    }

    /**
     * 댓글 목록 (답글은 들여쓰기, 내 댓글은 삭제 가능)
     */
    private void bindComments(JSONArray comments) {
        // Cleared first, because this method runs again after every comment request.
        commentLayout.removeAllViews();
        // Replies are counted along with top-level comments.
        commentCountText.setText("댓글 " + comments.length());

        for (int i = 0; i < comments.length(); i++) {
            final JSONObject comment = JsonUtil.getObjectAt(comments, i);
            View row = getLayoutInflater().inflate(R.layout.row_detail_comment, commentLayout, false);
            TextView nameText = row.findViewById(R.id.txt_comment_name);
            TextView contents = row.findViewById(R.id.txt_comment_contents);
            TextView dateText = row.findViewById(R.id.txt_comment_date);
            TextView replyText = row.findViewById(R.id.txt_comment_reply);
            TextView deleteText = row.findViewById(R.id.txt_comment_delete);

            final String name = JsonUtil.getStringOrDefault(comment, "userName", "");
            String userTypeName = JsonUtil.getStringOrDefault(comment, "userType", "");
            nameText.setText(StringDateUtils.isEmpty(userTypeName) ? name : name + " (" + userTypeName + ")");
            String replyName = JsonUtil.getStringOrDefault(comment, "replyUserName", "");
            contents.setText((StringDateUtils.isEmpty(replyName) ? "" : "@" + replyName + " ")
                    + JsonUtil.getStringOrDefault(comment, "cmtc_contents", ""));
            dateText.setText(JsonUtil.getStringOrDefault(comment, "cmtc_registDT", ""));

            // A positive cmtc_parentID marks a reply: it is indented 24dp on the left, and its
            // right padding is set to 0.
            if (JsonUtil.getInt(comment, "cmtc_parentID") > 0) {
                row.setPadding(MiscUtils.dpToPx(this, 24), row.getPaddingTop(), 0, row.getPaddingBottom());
            }

            replyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target stays set until a successful add or reply clears it. A failed
                    // send keeps it.
                    replyComment = comment;
                    commentEdit.setHint(name + "님에게 답글");
                    commentEdit.requestFocus();
                }
            });

            // Same ownership test as for the post: isMine == 1 or a matching u_userNumber.
            boolean isMine = JsonUtil.getInt(comment, "isMine") == 1
                    || userNumber.equals(JsonUtil.getStringOrDefault(comment, "u_userNumber", ""));
            deleteText.setVisibility(isMine ? View.VISIBLE : View.GONE);
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertUtil alertUtil = new AlertUtil();
                    alertUtil.setClickListener(new AlertUtil.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                // A delete sends only the comment id; the text and reply fields
                                // are empty or zero.
                                sendComment(3, "", 0, 0, JsonUtil.getInt(comment, "cmtc_commentID"));
                            }
                        }
                    });
                    alertUtil.showBasicNoTitleDialog(AtvDetail.this, "댓글을 삭제하시겠습니까?", "삭제", "취소", true);
                }
            });
            commentLayout.addView(row);
        }
    }

    /**
     * 댓글 처리 (procType 1: 등록, 2: 답글, 3: 삭제)
     */
    private void sendComment(final int procType, String text, int replyUserNumber, int replyCommentId, int delCommentId) {
        // Arguments that the procType does not use are passed as 0 or an empty string.
        HttpRequestClient client = ApiRequestFactory.getInstance(this).procCommunityComment(appNumber, postSchoolId,
                communityId, procType, text, replyUserNumber, replyCommentId, delCommentId);
        client.showProgress(this);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                // On failure the typed text and the reply target are kept, so the user can send
                // again.
                if (code <= 0) {
                    new AlertUtil().showConfirm(AtvDetail.this, message);
                    return;
                }
                markChanged();
                // A delete leaves the input box alone, so a comment being typed survives it.
                if (procType != 3) {
                    replyComment = null;
                    commentEdit.setText("");
                    commentEdit.setHint("댓글을 입력해 주세요.");
                    MiscUtils.toggleKeyboard(commentEdit, true);
                }
                // The list is redrawn from the reply; a missing entityComment array shows an empty
                // list.
                bindComments(arrayOrEmpty(JsonUtil.getArray(json, "entityComment")));
            }

            @Override
            protected void onError(Call call, String message) {
                // Transport errors are only logged, and the screen stays as it was.
                Logger.logErrorDetail(TAG, "ProcCommunityComment : " + message);
            }
        });
    }

    /**
     * 스티커 등록 (0: 취소, 1~5: 스티커 번호)
     */
    private void sendSticker(final int likeNumber) {
        HttpRequestClient client = ApiRequestFactory.getInstance(this).procCommunityLike(appNumber, postSchoolId, communityId, likeNumber);
        client.showProgress(this);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                if (code <= 0) {
                    new AlertUtil().showConfirm(AtvDetail.this, message);
                    return;
                }
                markChanged();
                // Uses the server's value, or else the number that was sent; 0 means no sticker.
                myLikeNumber = JsonUtil.getIntOrDefault(json, "myLikeNumber", likeNumber);
                bindStickers(arrayOrEmpty(JsonUtil.getArray(json, "entityLike")));
            }

            @Override
            protected void onError(Call call, String message) {
                Logger.logErrorDetail(TAG, "ProcCommunityLike : " + message);
            }
        });
    }

    /**
     * 게시물 삭제 후 목록으로 돌아간다.
     */
    private void deletePost() {
        HttpRequestClient client = ApiRequestFactory.getInstance(this).deleteCommunity(appNumber, postSchoolId, communityId);
        client.showProgress(this);
        client.enqueueForm(new ResponseCallback(this, client) {

            @Override
            protected void onResult(Call call, int code, String message, JSONObject json, Response res) {
                if (code <= 0) {
                    new AlertUtil().showConfirm(AtvDetail.this, message);
                    return;
                }
                // Falls back to a fixed message when the server sends none.
                AlertUtil.showShortToast(AtvDetail.this, StringDateUtils.isEmpty(message) ? "삭제되었습니다." : message);
                // The result is set before finish, so the list screen reloads.
                markChanged();
                finish();
            }

            @Override
            protected void onError(Call call, String message) {
                Logger.logErrorDetail(TAG, "DeleteCommunity : " + message);
            }
        });
    }

    /**
     * Lets every bind method loop over the array without a null check.
     */
    private static JSONArray arrayOrEmpty(JSONArray array) {
        return array == null ? new JSONArray() : array;
    }
}
