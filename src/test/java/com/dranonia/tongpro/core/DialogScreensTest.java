/*
 * Launches the app's small pick and prompt screens directly, with the extras their callers send,
 * and checks the visible texts and the result code and extras each one finishes with. The start
 * helper prepares the device before building each intent. The texts helper reads the whole window,
 * so titles and list rows are compared together in view order. The last test switches Logger's
 * static debug flag on through reflection and restores it in a finally block, so the flag stays
 * off for other tests.
 */
package com.dranonia.tongpro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.tongpro.Host;
import com.dranonia.tongpro.R;
import com.dranonia.tongpro.debug.AtvDebugView;
import com.dranonia.tongpro.util.AlertAtvCalendar;
import com.dranonia.tongpro.util.AlertAtvCommon;
import com.dranonia.tongpro.util.AlertAtvPrompt;
import com.dranonia.tongpro.util.AlertUtil;
import com.dranonia.tongpro.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dialog-like screens the app starts for a pick or a text, and the debug log viewer. */
@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest {

    /**
     * Host.prepareDevice is called before each intent is built, and the intent targets the
     * application context, not a running activity.
     */
    private static Intent start(Class<?> screen) {
        Host.prepareDevice();
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Reads the decor view rather than the content view, so the dialog's title is part of the
     * list.
     */
    private static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    @Test
    public void aListPickReturnsTheChosenItem() throws Exception {
        // as BaseActivity.showAlertDialog sends the class list of the grade screen
        JSONArray classes = new JSONArray()
                .put(new JSONObject().put("ITEM_NAME", "초등 4학년 A반").put("ITEM_ID", "21").put("c_classID", 21))
                .put(new JSONObject().put("ITEM_NAME", "초등 4학년 B반").put("ITEM_ID", "22").put("c_classID", 22));
        // The rows travel as one JSON array string, each carrying ITEM_NAME, ITEM_ID and the
        // caller's own fields such as c_classID.
        Activity pick = Host.launch(start(AlertAtvCommon.class).putExtra("BUNDLE_KEY_TITLE", "반 선택")
                .putExtra("BUNDLE_KEY_INDEX", -1).putExtra("BUNDLE_KEY_JSON", String.valueOf(classes)));
        assertEquals(Arrays.asList("반 선택", "초등 4학년 A반", "초등 4학년 B반"), texts(pick));
        // Clicking position 1 returns that row's position, name and id as separate extras, and the
        // whole object as ITEM_OBJECT JSON.
        shadowOf((ListView) pick.findViewById(R.id.alert_list)).performItemClick(1);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(1, result.getIntExtra("ITEM_POSITION", -1));
        assertEquals("초등 4학년 B반", result.getStringExtra("ITEM_NAME"));
        assertEquals("22", result.getStringExtra("ITEM_ID"));
        assertEquals(22, new JSONObject(result.getStringExtra("ITEM_OBJECT")).getInt("c_classID"));
    }

    @Test
    public void aReasonIsRequiredAndReturnedAndCancelReturnsNone() {
        // as the attendance screen asks for a reason, with the old reason filled in
        Intent intent = start(AlertAtvPrompt.class).putExtra("BUNDLE_KEY_TITLE", "사유 입력").putExtra("BUNDLE_KEY_DATA", "");
        Activity prompt = Host.launch(intent);
        assertTrue(texts(prompt).contains("사유 입력"));
        prompt.findViewById(R.id.btnAlertOk).performClick();
        assertEquals("사유를 작성해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isFinishing());
        ((EditText) prompt.findViewById(R.id.edtAlertContent)).setText("병원 진료");
        prompt.findViewById(R.id.btnAlertOk).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertEquals("병원 진료", shadowOf(prompt).getResultIntent().getStringExtra("RESULT_DATA"));
        // 취소 gives an empty reason; X gives nothing
        Activity again = Host.launch(intent.putExtra("BUNDLE_KEY_DATA", "버스 지연"));
        assertEquals("버스 지연", ((EditText) again.findViewById(R.id.edtAlertContent)).getText().toString());
        again.findViewById(R.id.btnAlertCancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("", shadowOf(again).getResultIntent().getStringExtra("RESULT_DATA"));
        Activity closed = Host.launch(intent);
        closed.findViewById(R.id.btnAlertX).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void aMonthPickReturnsTheMonth() {
        // as the grade tab asks for a month
        ArrayList<String> months = new ArrayList<>(Arrays.asList("2024.01", "2024.02", "2024.03"));
        // SELECTED_DATE marks the current month going in, and the picked month comes back under
        // the same key.
        Activity pick = Host.launch(start(AlertAtvCalendar.class).putExtra("BUNDLE_KEY_TITLE", "년월을 선택해 주세요.")
                .putExtra("SELECTED_DATE", "2024.02").putExtra("DATE_LIST", months));
        assertEquals(Arrays.asList("년월을 선택해 주세요.", "2024.01", "2024.02", "2024.03"), texts(pick));
        // Position 2 is the third row, 2024.03; the title is not a list row.
        shadowOf((ListView) pick.findViewById(R.id.alert_list)).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("2024.03", shadowOf(pick).getResultIntent().getStringExtra("SELECTED_DATE"));
    }

    @Test
    public void anAlertShowsTheCallersButtonLabels() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        // The label passed first ends up after the second one in the dialog's text order, as the
        // assertion shows.
        new AlertUtil().showAlertWithButtons(screen, "알림", "출결 처리를 초기화합니다.", "초기화", "닫기");
        // Settling lets the dialog show before its window is read.
        Host.settle(100);
        assertEquals(Arrays.asList("알림", "출결 처리를 초기화합니다.", "닫기", "초기화"), Host.texts(Host.dialog().getWindow().getDecorView()));
    }

    @Test
    public void theLogViewerShowsTheLogBufferAndClearsIt() {
        // a debug build: the log buffer is on
        ReflectionHelpers.setStaticField(Logger.class, "debugEnabled", true);
        try {
            // Clearing first leaves only the appended line and the viewer's own marker, so the
            // texts checked below can only come from this test.
            Logger.getInstance().clearBuffer();
            Logger.getInstance().appendToBuffer("[START] -> /api_pro/api.asp?cmd=LoginUser");
            Activity viewer = Host.launch(start(AtvDebugView.class).putExtra("BUNDLE_KEY_TITLE", "API"));
            TextView log = viewer.findViewById(R.id.txtDebugLog);
            assertTrue(texts(viewer).contains("로그뷰(API)"));
            assertTrue(log.getText().toString(), log.getText().toString().contains("/api_pro/api.asp?cmd=LoginUser"));
            // The viewer adds a checkpoint marker built from its title.
            assertTrue(log.getText().toString().contains("▲▲▲(확인지점)로그뷰(API)▲▲▲"));
            viewer.findViewById(R.id.btnDebugClear).performClick();
            assertEquals("", log.getText().toString());
            viewer.findViewById(R.id.btnDebugClose).performClick();
            assertTrue(viewer.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Logger.class, "debugEnabled", false);
        }
    }
}
