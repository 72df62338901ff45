/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * PlatformApi: the platform host's JSON calls (http/PlatformHttpClient): /base/appVersion,
 * /base/appMemLog, /base/newTokenIssue, /base/authToken, /base/regenToken, /alarm/getAlarmList,
 * /alarm/getNewAlarm, /alarm/setReadAlarm. Replies {success, errorType, messageCd, message, ...},
 * always with HTTP 200. A bad or expired access token gets success=false, errorType "TOKEN".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static stubserver.Reply.arr;
import static stubserver.Reply.failure;
import static stubserver.Reply.obj;
import static stubserver.Reply.success;

final class PlatformApi {

    static final DateTimeFormatter ALARM_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Store store;
    private final Tokens tokens;

    PlatformApi(Store store, Tokens tokens) {
        this.store = store;
        this.tokens = tokens;
    }

    JsonObject handle(String path, Request req) {
        switch (path) {
            case "/base/appVersion":
                return success("appInfo", arr(obj("appVersion", store.appVersion, "mustUpdateFlag", store.mustUpdate,
                        "appUrl", store.appUrl)));
            case "/base/appMemLog":
                return appMemLog(req);
            case "/base/newTokenIssue":
            case "/base/regenToken":
                return reissue(req);
            case "/base/authToken":
                return authToken(req);
            case "/alarm/getAlarmList":
                return alarmList(req);
            case "/alarm/getNewAlarm":
                return newAlarm(req);
            case "/alarm/setReadAlarm":
                return readAlarm(req);
            default:
                return null;
        }
    }

    private JsonObject appMemLog(Request req) {
        Store.Member m = store.memberByMemNum(req.str("memNum"));
        if (m == null) return failure("MEMBER", "E404", "회원 정보가 없습니다.");
        JsonObject log = new JsonObject();
        req.params.forEach(log::addProperty);
        store.deviceLog.put(m.memNum, log);
        return success();
    }

    /** Checks the refresh token it issued (and that the access token, even expired, is the same member's). */
    private JsonObject reissue(Request req) {
        String owner = tokens.ownerOfAccess(req.header("accessToken"));
        String memNum = tokens.spendRefresh(req.header("refreshToken"));
        if (memNum == null || (owner != null && !owner.equals(memNum))) {
            return failure("TOKEN", "E401", "로그인 정보가 만료되었습니다. 다시 로그인해 주세요.");
        }
        Store.Member m = store.memberByMemNum(memNum);
        if (m == null) return failure("MEMBER", "E404", "회원 정보가 없습니다.");
        String[] pair = tokens.issue(store, m);
        return success("accessToken", pair[0], "refreshToken", pair[1]);
    }

    private JsonObject authToken(Request req) {
        String memNum = tokens.checkAccess(req.header("accessToken"));
        if (memNum == null || store.memberByMemNum(memNum) == null) return tokenFailure();
        return success("accessToken", req.header("accessToken"), "refreshToken", req.header("refreshToken"), "memNum", memNum);
    }

    private static JsonObject tokenFailure() {
        return failure("TOKEN", "E401", "인증 정보가 유효하지 않습니다. 다시 로그인해 주세요.");
    }

    /** The member of the request's access token; the body's memNum, when sent, must be the same. */
    private Store.Member caller(Request req, boolean tokenOptional) {
        String token = req.header("accessToken");
        String memNum = tokenOptional && token.isEmpty() ? req.str("memNum") : tokens.checkAccess(token);
        if (memNum == null) return null;
        String asked = req.str("memNum");
        if (!asked.isEmpty() && !asked.equals(memNum)) return null;
        return store.memberByMemNum(memNum);
    }

    private List<Store.Alarm> alarmsOf(Store.Member m, String schoolId) {
        List<Store.Alarm> out = new ArrayList<>();
        for (int i = store.alarms.size() - 1; i >= 0; i--) {
            Store.Alarm a = store.alarms.get(i);
            if (a.memNum.equals(m.memNum) && (schoolId.isEmpty() || schoolId.equals("-1")
                    || schoolId.equals(String.valueOf(a.schoolId)))) {
                out.add(a);
            }
        }
        return out;
    }

    private JsonObject alarmList(Request req) {
        Store.Member m = caller(req, false);
        if (m == null) return tokenFailure();
        List<Store.Alarm> all = alarmsOf(m, req.str("schoolId"));
        int size = Math.max(1, req.num("pageSize", 20));
        int page = Math.max(1, req.num("currentPageNo", 1));
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            Store.Alarm a = all.get(i);
            // an operator notice's type is POST_NOTICE; an alarm whose post is gone has no type
            String type = a.type == 100 ? "POST_NOTICE" : a.communityId > 0 && !store.posts.containsKey(a.communityId)
                    ? "" : String.valueOf(a.type);
            rows.add(obj("alarmId", a.id, "alarmType", type, "alarmContent", a.content,
                    "alarmDt", a.at.format(ALARM_TIME), "communityId", a.communityId,
                    "commentParentType", a.parentType, "readFlag", a.read, "totalCnt", all.size(),
                    "alarmTitle", a.title, "noticeId", a.noticeId, "noticeMFlag", a.noticeMFlag, "schoolId", a.schoolId));
        }
        return success("rows", rows, "totalCnt", all.size(), "currentPageNo", page, "pageSize", size);
    }

    private JsonObject newAlarm(Request req) {
        Store.Member m = caller(req, true);
        if (m == null) return tokenFailure();
        long unread = alarmsOf(m, req.str("schoolId")).stream().filter(a -> !a.read).count();
        return success("newAlarmFlag", unread > 0, "nviewCount", unread);
    }

    private JsonObject readAlarm(Request req) {
        Store.Member m = caller(req, false);
        if (m == null) return tokenFailure();
        int id = req.num("alarmId", -1);
        for (Store.Alarm a : store.alarms) {
            if (a.id == id && a.memNum.equals(m.memNum)) {
                a.read = true;
                return success();
            }
        }
        return failure("ALARM", "E404", "알림 정보가 없습니다.");
    }
}
