/*
 * Checks the community board list screen as the teacher, against a restarted test server. It
 * covers filter and search in the notice list, the album group and class filters, paging by
 * scroll, and the homework check screen a homework row opens. Lists are launched from
 * Board.listIntent with type 4, 1 or 41 and driven by taps and list-dialog picks. Outcomes are
 * read from the texts on screen and from the server through Board.api. Started screens are checked
 * by class name, request code and extras; only the homework check is launched through Board.open.
 */
package com.dranonia.tongpro.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.atv.community.AtvDetail;
import com.dranonia.tongpro.atv.community.AtvHomeWorkCheck;
import com.dranonia.tongpro.atv.community.AtvList;
import com.dranonia.tongpro.atv.community.AtvWrite;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The board lists (J11) and the homework check started from a homework row (J15), as the teacher. */
@RunWith(RobolectricTestRunner.class)
public class BoardListTest {

    @Before
    public void signIn() throws Exception {
        Host.restartServer();
        Host.signInAs("teacher01", "teach1234");
    }

    @Test
    public void noticeListFiltersSearchesAndOpensWriteAndDetail() throws Exception {
        AtvList list = Host.launch(Board.listIntent(4));
        String shown = Board.texts(list);
        assertTrue(shown, shown.contains("상담 일정 안내") && shown.contains("이번 주 수업 안내"));

        Board.tap(list, "모든 알림장");
        // Position 3 of the filter dialog is the per-student filter, which shows the student
        // search box and leaves out the post without a student target.
        Board.pick(3); // 학생별 알림장
        shown = Board.texts(list);
        assertTrue(shown, shown.contains("상담 일정 안내") && !shown.contains("이번 주 수업 안내"));
        EditText search = list.findViewById(R.id.edt_search_student);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_search).getVisibility());
        search.setText("김민준");
        // Action code 3 is EditorInfo.IME_ACTION_SEARCH, which runs the search; a student with no
        // notice gets the empty-period text.
        search.onEditorAction(3);
        Board.idle();
        assertTrue(Board.texts(list).contains("기간 내 등록된 알림장이 없습니다."));
        search.setText("정하은");
        search.onEditorAction(3);
        Board.idle();
        assertTrue(Board.texts(list).contains("상담 일정 안내"));

        Board.tap(list, "학생별 알림장");
        Board.pick(0); // 모든 알림장: the search is dropped with the filter
        assertTrue(Board.texts(list), Board.texts(list).contains("이번 주 수업 안내"));
        Board.tap(list, "상담 일정 안내");
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AtvDetail.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1008, detail.requestCode);
        // The detail screen is started for a result with request code 1008 and gets the tapped row
        // as JSON; the consultation notice has community id 4.
        assertEquals(4, new JSONObject(detail.intent.getStringExtra("BUNDLE_KEY_JSON")).getInt("cmt_communityID"));

        list.findViewById(R.id.btn_custom_floating).performClick();
        ShadowActivity.IntentForResult write = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(AtvWrite.class.getName(), write.intent.getComponent().getClassName());
        assertEquals(1006, write.requestCode);
        assertEquals(4, write.intent.getIntExtra("BUNDLE_KEY_TYPE", -1));

        // a post written meanwhile shows once the write screen answers OK
        Board.api(1001, "ProcCommunity", "cd_communityTypeID", 4, "cmt_targetTypeID", 0, "cmt_title", "새 공지", "cmt_contents", "본문");
        // A post created directly on the server only appears because an OK result from the write
        // screen makes the list reload.
        shadowOf(list).receiveResult(write.intent, Activity.RESULT_OK, null);
        Board.idle();
        assertTrue(Board.texts(list), Board.texts(list).contains("새 공지"));
    }

    @Test
    public void albumListFiltersByGroupAndClass() {
        AtvList list = Host.launch(Board.listIntent(1));
        Board.tap(list, "모든 앨범");
        Board.pick(2); // 수강반별 앨범
        assertTrue(Board.texts(list).contains("봄 소풍 사진"));
        Board.tap(list, "전체 그룹");
        Board.pick(2); // 초등부 (after 전체 그룹, 그룹 미지정)
        Board.tap(list, "전체 수강반");
        Board.pick(2); // 초등 4학년 B반
        // Class B has no album, so the empty text shows; switching to class A at position 1 brings
        // the picnic album back.
        assertTrue(Board.texts(list), Board.texts(list).contains("기간 내 등록된 앨범이 없습니다."));
        Board.tap(list, "초등 4학년 B반");
        Board.pick(1); // 초등 4학년 A반
        assertTrue(Board.texts(list).contains("봄 소풍 사진"));
    }

    @Test
    public void scrollingDownAppendsTheNextPageAndShowsIt() throws Exception {
        // The 22 new notices plus the 2 already on the server make 24 rows, more than the first
        // page of 20.
        for (int i = 1; i <= 22; i++) {
            Board.api(1001, "ProcCommunity", "cd_communityTypeID", 4, "cmt_targetTypeID", 0, "cmt_title", "공지 " + i, "cmt_contents", "내용");
        }
        AtvList list = Host.launch(Board.listIntent(4));
        RecyclerView rv = list.findViewById(R.id.recyclerview);
        assertEquals(20, rv.getAdapter().getItemCount());
        // Each scroll to the bottom may load the next page; the loop stops as soon as the count
        // leaves 20, after at most 4 tries.
        for (int i = 0; i < 4 && rv.getAdapter().getItemCount() == 20; i++) {
            rv.scrollBy(0, 100000);
            Board.idle();
        }
        assertEquals(24, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 100000);
        Board.idle();
        String shown = Board.texts(list);
        assertTrue(shown, shown.contains("이번 주 수업 안내")); // the oldest post, on page 2
    }

    @Test
    public void homeworkCheckMarksStudentsDoneAndTheListReloads() throws Exception {
        AtvList list = Host.launch(Board.listIntent(41));
        // The homework row sums all its classes: 1 done, 1 not done and 4 unchecked. The check
        // screen receives these as the HW_INFO extra "1/1/4".
        assertTrue(Board.texts(list).contains("완료 1 / 미완료 1 / 미검사 4"));
        list.findViewById(R.id.btn_hw_check).performClick();
        // peek leaves the started intent queued, so Board.open can still take it and check request
        // code 1005.
        ShadowActivity.IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
        assertEquals("1/1/4", started.intent.getStringExtra("HW_INFO"));
        AtvHomeWorkCheck check = Board.open(list, AtvHomeWorkCheck.class, 1005);
        String shown = Board.texts(check);
        // Class A alone counts 1/1/1, so the other 3 unchecked students of the row are in other
        // classes.
        assertTrue(shown, shown.contains("초등 4학년 A반") && shown.contains("완료 1명 / 미완료 1명 / 미체크 1명"));

        Board.tap(check, "이도윤");
        Board.tap(check, "김민준");
        check.findViewById(R.id.btn_hw_finish).performClick();
        Board.idle();
        // Marking the two tapped students done turns class A's 1/1/1 into 2/1/0 and sets an OK
        // result with FINISH_Y 2.
        assertTrue(Board.texts(check), Board.texts(check).contains("완료 2명 / 미완료 1명 / 미체크 0명"));
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals(2, shadowOf(check).getResultIntent().getIntExtra("FINISH_Y", -1));

        // select all, again after a submit, selects every row
        check.findViewById(R.id.btn_select_all).performClick();
        check.findViewById(R.id.btn_hw_nofinish).performClick();
        Board.idle();
        // After select all and not-done, all three are not done. Selecting all again must still
        // show the control bar so the reset can be pressed.
        assertTrue(Board.texts(check), Board.texts(check).contains("완료 0명 / 미완료 3명 / 미체크 0명"));
        check.findViewById(R.id.btn_select_all).performClick();
        assertEquals(View.VISIBLE, check.findViewById(R.id.layout_control_view).getVisibility());
        check.findViewById(R.id.btn_hw_reset).performClick();
        Board.idle();
        assertTrue(Board.texts(check), Board.texts(check).contains("완료 0명 / 미완료 0명 / 미체크 3명"));

        Board.tap(check, "초등 4학년 A반");
        // Picking position 1 of the class dialog loads another class, one that contains 정하은.
        Board.pick(1);
        assertTrue(Board.texts(check).contains("정하은"));

        Board.giveBack(check, list);
        // Class A reset to 0/0/3, plus the 3 unchecked in other classes, gives 0/0/6. Both the
        // reloaded list and the server's hwInfo for the first homework row show it.
        assertTrue(Board.texts(list), Board.texts(list).contains("완료 0 / 미완료 0 / 미검사 6"));
        assertEquals("0/0/6", Board.api(1001, "GetCommunityList", "cd_communityTypeID", 41).getJSONArray("entity")
                .getJSONObject(0).getString("hwInfo"));
    }

    @Test
    public void selectAllOnAHomeworkWithoutClassesSelectsNothing() throws Exception {
        // the homework was deleted meanwhile: the server names no class, so no student list loads
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvHomeWorkCheck.class)
                .putExtra("BUNDLE_KEY_TITLE", "과제").putExtra("COMMUNITY_ID", 99).putExtra("HW_INFO", "0/0/0");
        // Community id 99 is a homework the server doesn't know, so the class list stays empty.
        AtvHomeWorkCheck check = Host.launch(intent);
        Board.idle();
        assertTrue(Board.texts(check), Board.texts(check).contains("반정보가 없습니다."));
        check.findViewById(R.id.btn_select_all).performClick();
        // With no rows to select, the control bar stays hidden.
        assertEquals(View.GONE, check.findViewById(R.id.layout_control_view).getVisibility());
    }
}
