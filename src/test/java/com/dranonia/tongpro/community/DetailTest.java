/*
 * Checks the post detail screen and the screens it starts, against a restarted test server with a
 * teacher or a parent signed in. A detail is reached either from a board list row through
 * Board.open with request code 1008, or straight from an intent shaped like a notification with
 * the post id as an extra. Comments, stickers, deletes, push resends and photo saves are confirmed
 * in three ways. These are the server read back through Board.api, the next started intent's class
 * and extras, or the texts of dialogs and toasts.
 */
package com.dranonia.tongpro.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.AtvShowPhoto;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.community.AtvReadUserController;
import com.dranonia.tongpro.atv.community.AtvSendMessage;
import com.dranonia.tongpro.atv.community.AtvStickerList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The post detail (new AtvDetail) and the screens it opens: readers (J16), push (J17), stickers (J18), photos (J19). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @Before
    public void server() {
        Host.restartServer();
    }

    /**
     * Opens the board list of the given type, taps the row with the given title and launches the
     * detail it starts for a result.
     */
    private static AtvDetail openFromList(int type, String title) {
        AtvList list = Host.launch(Board.listIntent(type));
        Board.tap(list, title);
        return Board.open(list, AtvDetail.class, 1008);
    }

    /**
     * Fails the test if the next started intent names another class, then launches that intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Host.launch(intent);
    }

    @Test
    public void theWriterCommentsSetsAStickerAndDeletesThePost() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        AtvList list = Host.launch(Board.listIntent(1));
        Board.tap(list, "봄 소풍 사진");
        AtvDetail detail = Board.open(list, AtvDetail.class, 1008);
        String shown = Board.texts(detail);
        assertTrue(shown, shown.contains("즐거웠던 소풍 사진을 올립니다.") && shown.contains("대상 : 초등 4학년 A반"));
        ViewGroup photos = detail.findViewById(R.id.layout_detail_photos);
        // The picnic album holds two photos; tapping the second opens the viewer with the whole
        // list and start position 1.
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(1).performClick();
        Intent photo = shadowOf(detail).getNextStartedActivity();
        assertEquals(AtvShowPhoto.class.getName(), photo.getComponent().getClassName());
        assertEquals(2, photo.getStringArrayListExtra("BUNDLE_KEY_IMAGE_LIST").size());
        assertEquals(1, photo.getIntExtra("BUNDLE_KEY_POSITION", -1));

        ((EditText) detail.findViewById(R.id.edt_detail_comment)).setText("사진 잘 봤습니다");
        detail.findViewById(R.id.btn_detail_comment_send).performClick();
        Board.idle();
        assertTrue(Board.texts(detail).contains("사진 잘 봤습니다"));
        // commentCount read from the server confirms the comment was stored, and after the
        // confirmed delete it drops back to 0.
        assertEquals(1, Board.api(1001, "GetCommunityInfo", "cmt_communityID", 2).getInt("commentCount"));
        detail.findViewById(R.id.txt_comment_delete).performClick();
        Board.ok();
        Board.idle();
        assertFalse(Board.texts(detail).contains("사진 잘 봤습니다"));
        assertEquals(0, Board.api(1001, "GetCommunityInfo", "cmt_communityID", 2).getInt("commentCount"));

        Board.tap(detail, "감사해요");
        // The 감사해요 sticker is like number 2 on the server, the same number the sticker list shows
        // as 감사해요.
        assertEquals(2, Board.api(1001, "GetCommunityInfo", "cmt_communityID", 2).getInt("myLikeNumber"));
        // The label now counts one reacting member; tapping it passes the likes as a JSON array in
        // BUNDLE_KEY_JSON.
        Board.tap(detail, "스티커 1명");
        Intent stickers = shadowOf(detail).getNextStartedActivity();
        assertEquals(AtvStickerList.class.getName(), stickers.getComponent().getClassName());
        assertEquals(2, new JSONArray(stickers.getStringExtra("BUNDLE_KEY_JSON")).getJSONObject(0).getInt("cmtl_likeNumber"));

        detail.findViewById(R.id.btn_detail_delete).performClick();
        Board.ok();
        Board.idle();
        // A confirmed delete finishes the detail. Handing its result back makes the album list
        // reload empty, and the server's list total is 0.
        assertTrue(detail.isFinishing());
        Board.giveBack(detail, list);
        assertTrue(Board.texts(list).contains("기간 내 등록된 앨범이 없습니다."));
        assertEquals(0, Board.api(1001, "GetCommunityList", "cd_communityTypeID", 1).getInt("totalCount"));
    }

    @Test
    public void aPushOpensThePostByIdAndAGonePostIsReported() throws Exception {
        Host.signInAs("parent01", "parent1234");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), AtvDetail.class)
                .setAction("ACTION_NOTIFY").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("BUNDLE_KEY_TITLE", "알림장").putExtra("BUNDLE_KEY_SCHOOL_ID", 101)
                .putExtra("BUNDLE_KEY_TYPE", 4).putExtra("cmt_communityID", 4);
        AtvDetail detail = Host.launch(push);
        String shown = Board.texts(detail);
        assertTrue(shown, shown.contains("상담 일정 안내") && shown.contains("확인했습니다. 감사합니다."));
        // The parent did not write this notice, so the delete and read buttons are gone.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_detail_delete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_detail_read).getVisibility());

        // The same notification intent with id 99, a post the server doesn't have, shows the
        // gone-post alert, and OK finishes that screen.
        AtvDetail gone = Host.launch(new Intent(push).putExtra("cmt_communityID", 99));
        assertTrue(Board.dialogTexts().contains("삭제되었거나 없는 글입니다."));
        Board.ok();
        assertTrue(gone.isFinishing());
    }

    @Test
    public void readersAreSplitIntoReadAndUnreadTabs() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        AtvDetail detail = openFromList(4, "상담 일정 안내");
        Board.tap(detail, "확인자");
        AtvReadUserController readers = next(detail, AtvReadUserController.class);
        Board.idle();
        String shown = Board.texts(readers);
        // Post 4 has one reader and one non-reader. The first tab lists 박서연, and the second tab,
        // after the page switch, lists 정하은.
        assertTrue(shown, shown.contains("확인(1)") && shown.contains("미확인(1)") && shown.contains("박서연"));
        ((ViewPager) readers.findViewById(R.id.viewpager)).setCurrentItem(1);
        Board.idle();
        assertTrue(Board.texts(readers), Board.texts(readers).contains("정하은"));
    }

    @Test
    public void readersSurviveARecreateAndAGonePostIsReported() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvReadUserController.class).putExtra("BUNDLE_KEY_NO", 4);
        // recreated (e.g. rotated) before the first tab's delayed load: the restored tabs get the rows
        Host.setTopTask(intent.getComponent());
        // The controller is kept so recreate can be called on it, and texts are then read from
        // readers.get(), the recreated instance.
        ActivityController<AtvReadUserController> readers = Robolectric.buildActivity(AtvReadUserController.class, intent).setup();
        readers.recreate();
        Board.idle();
        String shown = Board.texts(readers.get());
        assertTrue(shown, shown.contains("확인(1)") && shown.contains("박서연"));

        // Deleting post 4 on the server makes a fresh readers screen for it show the gone-post
        // alert.
        Board.api(1001, "DeleteCommunity", "cmt_communityID", 4);
        Host.launch(intent);
        Board.idle();
        assertTrue(Board.dialogTexts().contains("삭제되었거나 없는 글입니다."));
    }

    @Test
    public void aPushIsResentAndLongMessagesAreRefused() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        AtvDetail detail = openFromList(4, "상담 일정 안내");
        Board.tap(detail, "알림 보내기");
        AtvSendMessage send = next(detail, AtvSendMessage.class);
        assertTrue(Board.texts(send).contains("박서연, 정하은"));
        EditText message = send.findViewById(R.id.edtMessage);
        message.setText("가".repeat(45));
        send.findViewById(R.id.btn_send_push).performClick();
        // Each 가 takes 2 bytes in EUC-KR, so 45 of them make 90 bytes, over 80, and sending is
        // refused with an alert.
        assertTrue(Board.dialogTexts().contains("푸시알림은 80byte까지"));
        Board.ok();
        message.setText("가".repeat(40) + "ab");
        // 40 × 2 + 2 = 82 bytes go in. The field takes the text back to 80 bytes and shows the
        // alert without any tap on send.
        assertEquals(80, message.getText().toString().getBytes("EUC-KR").length);
        assertTrue(Board.dialogTexts().contains("푸시알림은 80byte까지만 입력 가능합니다."));
        Board.ok();
        // a character typed at the start that passes 80 bytes is the one taken back
        message.setText("가".repeat(39) + "a");
        // 39 × 2 + 1 = 79 bytes; a 나 at the start would make 81, so that character is removed and
        // the text is unchanged.
        message.getText().insert(0, "나");
        assertEquals("가".repeat(39) + "a", message.getText().toString());
        Board.ok();
        message.setText("상담 시간이 4시 30분으로 바뀌었습니다.");
        send.findViewById(R.id.btn_send_push).performClick();
        // A message within 80 bytes is sent; the alert comes only after the server answers, so the
        // looper runs until it appears.
        assertTrue(Host.idleUntil(() -> Board.dialogTexts().contains("알림이 전달되었습니다."), 5000));
        Board.ok();
        assertTrue(send.isFinishing());
    }

    @Test
    public void theStickerListNamesWhoReacted() {
        Host.prepareDevice();
        // Two like rows go in as BUNDLE_KEY_JSON. Like number 2 shows as 감사해요 and 5 as 파이팅, and
        // the empty userName shows a text starting with 이름없.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvStickerList.class).putExtra("BUNDLE_KEY_JSON",
                "[{\"userName\":\"박지은\",\"userType\":\"학부모\",\"u_imgUrl\":\"\",\"cmtl_likeNumber\":2},"
                        + "{\"userName\":\"\",\"userType\":\"선생님\",\"u_imgUrl\":\"\",\"cmtl_likeNumber\":5}]");
        AtvStickerList stickers = Host.launch(intent);
        String shown = Board.texts(stickers);
        assertTrue(shown, shown.contains("박지은") && shown.contains("학부모") && shown.contains("감사해요"));
        assertTrue(shown, shown.contains("이름없") && shown.contains("선생님") && shown.contains("파이팅"));
    }

    @Test
    public void photosSwipeAndTheShownOneIsSaved() throws Exception {
        Host.signInAs("teacher01", "teach1234");
        AtvDetail detail = openFromList(1, "봄 소풍 사진");
        ((ViewGroup) detail.findViewById(R.id.layout_detail_photos)).getChildAt(0).performClick();
        AtvShowPhoto viewer = next(detail, AtvShowPhoto.class);
        assertTrue(Board.texts(viewer).contains("1/2"));
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1);
        Board.idle();
        // The counter reads 2/2 after the swipe, and save then acts on the photo shown.
        assertTrue(Board.texts(viewer).contains("2/2"));
        viewer.findViewById(R.id.btn_top_right_txt).performClick();
        assertTrue(Host.idleUntil(() -> "저장되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // The save goes to a 통통통 folder under the public Pictures directory; exactly one file must
        // be there, named with TONG_ and not empty.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "통통통");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("TONG_") && saved[0].length() > 0);
    }
}
