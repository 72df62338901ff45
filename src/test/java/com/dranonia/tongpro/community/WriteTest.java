/*
 * Drives the community board's write, edit and target-picker screens end to end under Robolectric,
 * signed in as a teacher against a freshly restarted test server. Each test moves through the
 * screens by tapping, answers the activities they start with shadow results, and submits with the
 * top-right button. It then checks what the user sees (dialogs, toasts, list texts) and what the
 * server stored (rows read back through API calls). The list field keeps the board list a test
 * opened, so a finished write screen can hand its result back to it at the end.
 */
package com.dranonia.tongpro.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvAlbumFolderGrid;
import com.dranonia.tongpro.atv.AtvDocList;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.community.AtvModify;
import com.dranonia.tongpro.atv.community.AtvSelectClassUser;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Writing (J12), editing (J13) and picking targets (J14), as the teacher. */
@RunWith(RobolectricTestRunner.class)
public class WriteTest {

    /**
     * Set by openWrite or directly by a test; later used as the target when a finished write or
     * detail result is given back.
     */
    private AtvList list;

    @Before
    public void signIn() throws Exception {
        // Restarting first gives each test the same seeded server data, so fixed expectations such
        // as totalCount 4 or the seeded album post don't depend on earlier tests.
        Host.restartServer();
        Host.signInAs("teacher01", "teach1234");
    }

    /**
     * Opens the list for the given board type, taps the floating add button and expects the write
     * screen under request code 1006. In the validation test, type 1 refuses a post that has no
     * photo, and type 4 offers class and student targets.
     */
    private AtvWrite openWrite(int type) {
        list = Host.launch(Board.listIntent(type));
        list.findViewById(R.id.btn_custom_floating).performClick();
        return Board.open(list, AtvWrite.class, 1006);
    }

    /**
     * Submits through the top-right text button, then runs Board.idle so the toast, dialog or
     * request it causes is processed before the caller asserts.
     */
    private static void register(Activity a) {
        a.findViewById(R.id.btn_top_right_txt).performClick();
        Board.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos are decoded and resized as on a device
    public void aNoticeForAClassWithAPhotoIsPostedAndListed() throws Exception {
        AtvWrite write = openWrite(4);
        // The target scope changes from 전체 to the second option before the class picker is opened
        // with request code 1001.
        Board.tap(write, "전체");
        Board.pick(1); // 수강반별
        write.findViewById(R.id.btn_select_class_user).performClick();
        AtvSelectClassUser select = Board.open(write, AtvSelectClassUser.class, 1001);
        Board.tap(select, "초등부");
        Board.tap(select, "초등 4학년 A반");
        select.findViewById(R.id.btn_select_class_user).performClick();
        // The picker's result has to be given back before the assertion, because the chosen class
        // name only appears on the write screen afterwards.
        Board.giveBack(select, write);
        assertTrue(Board.texts(write), Board.texts(write).contains("초등 4학년 A반"));

        ((EditText) write.findViewById(R.id.edtTitle)).setText("현장 학습 안내");
        ((EditText) write.findViewById(R.id.edtContent)).setText("다음 주 현장 학습이 있습니다.");

        ((ViewGroup) write.findViewById(R.id.menuAddItem)).getChildAt(0).performClick();
        Host.launch(shadowOf(write).getNextStartedActivity()); // the permission prompt, granted
        // Checking the component and request code 1000 makes sure the hand-built result below is
        // delivered to the album handler.
        ShadowActivity.IntentForResult album = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(AtvAlbumFolderGrid.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(1000, album.requestCode);
        // A real 40x30 PNG is written into app storage, so native graphics mode can decode and
        // resize it when the post is uploaded.
        File photo = new File(write.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "trip.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album's answer is built by hand: an ArrayList of ImageInfo carried under
        // UPLOAD_IMAGE_LIST in a RESULT_OK intent.
        ImageInfo info = new ImageInfo();
        info.setImageId("77");
        info.setImagePath(photo.getAbsolutePath());
        info.setFolderPath(photo.getParent());
        info.setImgNumber(1);
        ArrayList<ImageInfo> picked = new ArrayList<>();
        picked.add(info);
        shadowOf(write).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("UPLOAD_IMAGE_LIST", picked));
        Board.idle();
        // a second photo from the camera: the host's camera app writes a JPEG where the app's URI points
        Robolectric.buildContentProvider(PickerTest.Gallery.class).create("media");
        ((ViewGroup) write.findViewById(R.id.menuAddItem)).getChildAt(1).performClick();
        Host.launch(shadowOf(write).getNextStartedActivity()); // the permission prompt, granted
        // The camera result carries no data intent, so the screen must find the photo at the
        // location it supplied in the capture intent.
        ShadowActivity.IntentForResult camera = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Host.takePhoto(write, camera.intent, bitmap);
        shadowOf(write).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Board.idle();

        register(write);
        // Uploading and posting are polled with an 8000 limit, because the success dialog does not
        // appear right after the click.
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("등록되었습니다."), 8000));
        Board.ok();
        // Confirming the dialog must finish the write screen with RESULT_OK, which is what the
        // list receives at the end.
        assertTrue(write.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        // Index 0 is taken as the new post; photoCount 2 counts the album photo plus the camera
        // photo, and the thumbnail must answer with HTTP 200.
        JSONObject row = Board.api(1001, "GetCommunityList", "cd_communityTypeID", 4).getJSONArray("entity").getJSONObject(0);
        assertEquals("현장 학습 안내", row.getString("cmt_title"));
        assertEquals("초등 4학년 A반", row.getString("targetName"));
        assertEquals(2, row.getInt("photoCount"));
        assertEquals(200, Board.fetch(row.getString("thumbImgUrl")));

        Board.giveBack(write, list);
        assertTrue(Board.texts(list).contains("현장 학습 안내"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeReadIsReportedOnWriteAndOnEdit() throws Exception {
        // An undecodable image must raise the same toast and clear the loading indicator, both on
        // a new post and on an edit of the seeded album post.
        AtvWrite write = openWrite(4);
        ((EditText) write.findViewById(R.id.edtTitle)).setText("사진 안내");
        ((EditText) write.findViewById(R.id.edtContent)).setText("사진을 확인해 주세요.");
        pickUnreadablePhoto(write);
        register(write);
        assertTrue(Host.idleUntil(() -> "일부 이미지 정보가 올바르지 않습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Host.dialog() == null); // the loading indicator is gone

        // Resetting toasts keeps the first toast from satisfying the second wait.
        ShadowToast.reset();
        list = Host.launch(Board.listIntent(1));
        Board.tap(list, "봄 소풍 사진");
        // The detail screen opens under request 1008 and the edit screen under 1007, the same path
        // the album edit test takes.
        AtvDetail detail = Board.open(list, AtvDetail.class, 1008);
        Board.tap(detail, "수정");
        AtvModify modify = Board.open(detail, AtvModify.class, 1007);
        pickUnreadablePhoto(modify);
        register(modify);
        assertTrue(Host.idleUntil(() -> "일부 이미지 정보가 올바르지 않습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Host.dialog() == null);
    }

    /** The album's answer: one picked photo whose file is not an image. */
    private static void pickUnreadablePhoto(Activity a) throws Exception {
        ((ViewGroup) a.findViewById(R.id.menuAddItem)).getChildAt(0).performClick();
        Host.launch(shadowOf(a).getNextStartedActivity()); // the permission prompt, granted
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        // The file has a .jpg name but holds plain text, so the image can only be rejected when it
        // is decoded, not by its extension.
        File photo = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "broken.jpg");
        java.nio.file.Files.write(photo.toPath(), "not an image".getBytes("UTF-8"));
        // Only the id and path are set here, unlike the good photo, which also has a folder path
        // and an image number.
        ImageInfo info = new ImageInfo();
        info.setImageId("78");
        info.setImagePath(photo.getAbsolutePath());
        ArrayList<ImageInfo> picked = new ArrayList<>();
        picked.add(info);
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("UPLOAD_IMAGE_LIST", picked));
        Board.idle();
    }

    @Test
    public void missingPhotoTargetsTitleOrContentIsRefusedContentStopsAt2000BytesAndStudentsCanBeTargeted() throws Exception {
        // Type 1 refuses a post that has a title and content but no photo.
        AtvWrite album = openWrite(1);
        ((EditText) album.findViewById(R.id.edtTitle)).setText("제목");
        ((EditText) album.findViewById(R.id.edtContent)).setText("내용");
        register(album);
        assertEquals("사진을 등록해 주세요.", ShadowToast.getTextOfLatestToast());

        // Class scope with no class chosen is refused before anything else. Switching back to 전체
        // then moves the error to the empty title, and after that to the empty content.
        AtvWrite write = openWrite(4);
        Board.tap(write, "전체");
        Board.pick(1); // 수강반별
        register(write);
        assertEquals("반을 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        Board.tap(write, "수강반별");
        Board.pick(0); // 전체
        register(write);
        assertEquals("제목을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.edtTitle)).setText("제목");
        register(write);
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        // The total is still the four seeded rows, so none of the refused submits reached the
        // server.
        assertEquals(4, Board.api(1001, "GetCommunityList").getInt("totalCount"));

        EditText content = write.findViewById(R.id.edtContent);
        // '가' takes two bytes in EUC-KR, so 1000 of them plus 'a' is 2001 bytes. The field is cut
        // back to 1998 bytes, the counter reads 1998/2000byte, and a limit dialog must be
        // confirmed before continuing.
        content.setText("가".repeat(1000) + "a");
        Board.idle();
        assertEquals(1998, content.getText().toString().getBytes("EUC-KR").length);
        assertEquals("1998/2000byte", ((TextView) write.findViewById(R.id.txt_byte_check)).getText().toString());
        assertTrue(Board.dialogTexts().contains("내용은 2000byte 까지만 입력 가능합니다."));
        Board.ok();

        Board.tap(write, "전체");
        // The third option, student scope, opens the picker under request code 1002, and the saved
        // targetName becomes the chosen student's name instead of a class.
        Board.pick(2); // 학생별
        write.findViewById(R.id.btn_select_class_user).performClick();
        AtvSelectClassUser select = Board.open(write, AtvSelectClassUser.class, 1002);
        Board.tap(select, "초등부");
        Board.tap(select, "초등 4학년 B반");
        Board.tap(select, "최지호");
        select.findViewById(R.id.btn_select_class_user).performClick();
        Board.giveBack(select, write);
        register(write);
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("등록되었습니다."), 8000));
        JSONObject row = Board.api(1001, "GetCommunityList", "cd_communityTypeID", 4).getJSONArray("entity").getJSONObject(0);
        assertEquals("최지호", row.getString("targetName"));
    }

    @Test
    public void anAlbumPostIsRetitledAndLosesAPhoto() throws Exception {
        list = Host.launch(Board.listIntent(1));
        Board.tap(list, "봄 소풍 사진");
        AtvDetail detail = Board.open(list, AtvDetail.class, 1008);
        Board.tap(detail, "수정");
        AtvModify modify = Board.open(detail, AtvModify.class, 1007);
        EditText title = modify.findViewById(R.id.edtTitle);
        assertEquals("봄 소풍 사진", title.getText().toString());
        title.setText("봄 소풍 사진 (수정)");
        // Removing tile 0 must drop seed_picnic1 and keep seed_picnic2, as the attachment check
        // below shows.
        ViewGroup tiles = modify.findViewById(R.id.imgContainer);
        tiles.getChildAt(0).findViewById(R.id.btnX).performClick();
        Board.idle();
        register(modify);
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("수정되었습니다."), 8000));
        Board.ok();
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());

        Board.giveBack(modify, detail);
        assertTrue(Board.texts(detail).contains("봄 소풍 사진 (수정)"));
        // Post id 2 is the seeded album post. Its targetName must be unchanged, so an edit keeps
        // the original target.
        JSONObject info = Board.api(1001, "GetCommunityInfo", "cmt_communityID", 2);
        JSONArray attach = info.getJSONArray("entityAttach");
        assertEquals(1, attach.length());
        assertEquals("/upload/DRN101/app/seed_picnic2.png", attach.getJSONObject(0).getString("cmta_attachInfo"));
        assertEquals("초등 4학년 A반", info.getJSONArray("entity").getJSONObject(0).getString("targetName"));
        // the removed photo is deleted from the file server
        assertTrue(Host.idleUntil(() -> Board.fetch("/upload/DRN101/app/seed_picnic1.png") == 404, 5000));
    }

    @Test
    public void replacingTheFirstOfTwoFilesKeepsTheSecondAndAddsTheNewOne() throws Exception {
        // The post is created directly through ProcCommunity with two numbered file and size
        // pairs, so the edit starts from exactly a.pdf and b.pdf.
        Board.api(1001, "ProcCommunity", "cd_communityTypeID", 4, "cmt_targetTypeID", 0, "cmt_title", "자료 안내",
                "cmt_contents", "첨부를 확인해 주세요.", "attachFile1", "/upload/DRN101/attach/a.pdf", "attachFileSize1", 10,
                "attachFile2", "/upload/DRN101/attach/b.pdf", "attachFileSize2", 10);
        // A small file in Download gives the document list a row to show.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/new.pdf");
        pdf.getParentFile().mkdirs();
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 new".getBytes("UTF-8"));
        list = Host.launch(Board.listIntent(4));
        Board.tap(list, "자료 안내");
        AtvDetail detail = Board.open(list, AtvDetail.class, 1008);
        Board.tap(detail, "수정");
        AtvModify modify = Board.open(detail, AtvModify.class, 1007);

        ((ViewGroup) modify.findViewById(R.id.menuAddItem)).getChildAt(3).performClick(); // 파일
        Host.launch(shadowOf(modify).getNextStartedActivity()); // the permission prompt, granted
        AlertAtvAttachFileLink files = Board.open(modify, AlertAtvAttachFileLink.class, 1003);
        // Section 1's X clears its current file before a new one is attached through the document
        // list, which opens under request code 1.
        files.findViewById(R.id.section_1).findViewById(R.id.btnInputX).performClick();
        files.findViewById(R.id.section_1).findViewById(R.id.btnAttachFile).performClick();
        AtvDocList docs = Board.open(files, AtvDocList.class, 1);
        ListView found = docs.findViewById(R.id.doc_list);
        // The document list fills asynchronously, so the click waits until at least one row
        // exists.
        Host.idleUntil(() -> found.getChildCount() > 0, 8000);
        found.performItemClick(found.getChildAt(0), 0, 0);
        Board.giveBack(docs, files);
        files.findViewById(R.id.btnAlertSave).performClick();
        Board.giveBack(files, modify);

        register(modify);
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("수정되었습니다."), 8000));
        // The post id is read back from the list because the post was created during this test.
        int id = Board.api(1001, "GetCommunityList", "cd_communityTypeID", 4).getJSONArray("entity").getJSONObject(0).getInt("cmt_communityID");
        JSONArray attach = Board.api(1001, "GetCommunityInfo", "cmt_communityID", id).getJSONArray("entityAttach");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < attach.length(); i++) {
            names.add(attach.getJSONObject(i).getString("cmta_attachName"));
        }
        // Only membership is checked: new.pdf added, b.pdf kept, a.pdf gone; order doesn't matter.
        assertTrue(names.toString(), names.contains("new.pdf") && names.contains("b.pdf") && !names.contains("a.pdf"));
    }

    @Test
    public void classAndStudentPickersReturnTheChosenRows() throws Exception {
        // The picker is started directly with BUNDLE_KEY_TYPE 1; a freshly launched list screen
        // serves as its context.
        Intent classes = new Intent(Host.launch(Board.listIntent(4)), AtvSelectClassUser.class).putExtra("BUNDLE_KEY_TYPE", 1);
        AtvSelectClassUser select = Host.launch(classes);
        // Confirming with nothing chosen must show a toast instead of returning.
        select.findViewById(R.id.btn_select_class_user).performClick();
        assertEquals("선택한 반 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
        Board.tap(select, "초등부");
        Board.tap(select, "초등 4학년 A반");
        Board.tap(select, "초등 4학년 B반");
        select.findViewById(R.id.btn_select_class_user).performClick();
        // The result is a JSON array string under BUNDLE_KEY_JSON, one object per chosen class,
        // expected here as class ids 21 then 22.
        JSONArray picked = new JSONArray(shadowOf(select).getResultIntent().getStringExtra("BUNDLE_KEY_JSON"));
        assertEquals(2, picked.length());
        assertEquals(21, picked.getJSONObject(0).getInt("c_classID"));
        assertEquals(22, picked.getJSONObject(1).getInt("c_classID"));

        // A copy of the intent with type 2 switches to student selection, and the returned row
        // carries the user number and the class name.
        AtvSelectClassUser students = Host.launch(new Intent(classes).putExtra("BUNDLE_KEY_TYPE", 2));
        Board.tap(students, "초등부");
        Board.tap(students, "초등 4학년 B반");
        Board.tap(students, "최지호");
        students.findViewById(R.id.btn_select_class_user).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(students).getResultCode());
        picked = new JSONArray(shadowOf(students).getResultIntent().getStringExtra("BUNDLE_KEY_JSON"));
        assertEquals(1, picked.length());
        assertEquals(405, picked.getJSONObject(0).getInt("u_userNumber"));
        assertEquals("초등 4학년 B반", picked.getJSONObject(0).getString("c_className"));
    }
}
