/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * LegacyApi: POST /api_pro/api.asp (form fields, "cmd" names the command). Answers
 * {returnCode, returnMessage, entity...}: returnCode 1 is success, 0 or less a failure whose
 * returnMessage the app shows. This file has the account, class, attendance and exam commands;
 * the board commands are in CommunityApi.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stubserver.Reply.arr;
import static stubserver.Reply.fail;
import static stubserver.Reply.obj;
import static stubserver.Reply.ok;

final class LegacyApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final Tokens tokens;
    private final CommunityApi community;
    private final String baseUrl;

    LegacyApi(Store store, Tokens tokens, String baseUrl) {
        this.store = store;
        this.tokens = tokens;
        this.baseUrl = baseUrl;
        this.community = new CommunityApi(store);
    }

    JsonObject handle(Request req) {
        String cmd = req.str("cmd");
        switch (cmd) {
            case "LoginUser":
                return loginUser(req);
            case "GetUserJoinInfo":
                return userJoinInfo(req);
            case "getUserDataByKey":
                return userDataByKey(req);
            default:
                break;
        }
        Store.Member me = store.memberByAppNumber(req.num("u_appNumber", -1));
        if (me == null) return fail(-1, "회원 정보가 없습니다. 다시 로그인해 주세요.");
        String school = req.str("s_schoolId");
        if (!school.isEmpty() && !school.equals("-1") && !store.schoolIdsOf(me).contains(req.num("s_schoolId", 0))) {
            return fail(-2, "학원 정보가 없습니다.");
        }
        switch (cmd) {
            case "LogOut":
                tokens.revokeAll(me.memNum);
                return ok();
            case "LoginLog":
                return ok("entityUserLog", arr(obj("u_isSleep", me.dormant ? 1 : 0, "reactivateUserURL",
                        baseUrl + "/web/member/reactivateUser.asp")));
            case "GetTongMenuList":
                return menuList(req.num("s_schoolId", -1));
            case "UpdateUserInfo":
                return updateUserInfo(req, me);
            case "UpdateUserConfig":
                me.notiType = req.num("notifyType", me.notiType);
                return ok("cd_notiTypeID", me.notiType);
            case "UpdateUserDefaultSchool":
                if (!store.schoolIdsOf(me).contains(req.num("defaultSchoolID", -1))) return fail(0, "학원 정보가 없습니다.");
                me.defaultSchoolId = req.num("defaultSchoolID", -1);
                return ok();
            case "WithdrawUser":
                me.withdrawn = true;
                tokens.revokeAll(me.memNum);
                return ok("returnMessage", "탈퇴 처리되었습니다.");
            case "SendAuth_ToSms":
                return sendAuth(req, me);
            case "GetTeacherClassList":
                return teacherClassList(me);
            case "GetClassStudentList":
                return classStudentList(req, me);
            case "GetClassAttSliderDate":
                return attSliderDate(req, me);
            case "GetClassAttendanceList":
                return attendanceList(req, me);
            case "ProcStudentAttendance":
                return procAttendance(req, me);
            case "GetClassExamList":
                return examList(req, me);
            case "GetExamAnalysisList":
                return examAnalysis(req, me, false);
            case "GetExamAnalysisListClass":
                return examAnalysis(req, me, true);
            default:
                JsonObject reply = community.handle(cmd, req, me);
                return reply != null ? reply : fail(-9, "지원하지 않는 명령입니다: " + cmd);
        }
    }

    // ---- accounts ----

    private JsonObject loginUser(Request req) {
        Store.Member m = store.authenticate(req.str("u_userID"), req.params.getOrDefault("u_userPWD", ""));
        if (m == null) return fail(0, "아이디 또는 비밀번호가 일치하지 않습니다.");
        return ok("u_appNumber", m.appNumber, "entityUser", arr(userRow(m)), "entitySchool", schoolRows(m));
    }

    JsonObject userRow(Store.Member m) {
        return obj("u_appNumber", m.appNumber, "u_userID", m.userId, "u_userName", m.name, "u_imgUrl", m.imgUrl,
                "u_phoneNumber", m.phone, "u_email", m.email, "cd_userTypeID", m.userType,
                "u_joinDT", m.joined.toString());
    }

    /** The member's schools, the default one first. */
    JsonArray schoolRows(Store.Member m) {
        JsonArray rows = new JsonArray();
        for (int id : store.schoolIdsOf(m)) {
            JsonObject s = store.schools.get(id);
            rows.add(obj("s_schoolID", id, "s_schoolName", s.get("s_schoolName"), "s_schoolCode", s.get("s_schoolCode"),
                    "u_userNumber", m.userNumber, "cd_userTypeID", m.userType, "schoolFeeType", s.get("schoolFeeType"),
                    "cd_notiTypeID", m.notiType, "userType", m.typeLabel(), "mus_name", m.name,
                    "u_appNumber", m.appNumber, "u_userID", m.userId, "subdomain", s.get("subdomain"),
                    "isDefault", m.defaultSchoolId == id ? 1 : 0));
        }
        return rows;
    }

    /** ud = {"userInfo":[{"userID":..., "userKey": appNumber}]} */
    private JsonObject userDataByKey(Request req) {
        JsonArray data = new JsonArray();
        try {
            JsonObject ud = JsonParser.parseString(req.str("ud")).getAsJsonObject();
            for (JsonElement e : ud.getAsJsonArray("userInfo")) {
                JsonObject item = e.getAsJsonObject();
                Store.Member m = store.memberByAppNumber(item.get("userKey").getAsInt());
                if (m != null && (!item.has("userID") || m.userId.equalsIgnoreCase(item.get("userID").getAsString()))) {
                    data.add(obj("userID", m.userId, "u_appNumber", m.appNumber, "entityUser", arr(userRow(m)),
                            "entitySchool", schoolRows(m)));
                }
            }
        } catch (RuntimeException e) {
            return fail(-1, "요청 정보가 올바르지 않습니다.");
        }
        return data.size() == 0 ? fail(0, "회원 정보가 없습니다.") : ok("userData", data);
    }

    private JsonObject userJoinInfo(Request req) {
        String type = req.str("infoType");
        for (Store.Member m : store.members) {
            if (m.withdrawn || !m.name.equals(req.str("u_userName")) || !m.phone.equals(req.str("u_phoneNumber").replace("-", ""))) {
                continue;
            }
            if (type.equals("PW") && !m.userId.equalsIgnoreCase(req.str("u_userID"))) continue;
            // no SMS here: the stand-in shows the code in the reply's message (as PWTEMP shows the password)
            String code = authCode();
            return ok("returnMessage", "인증번호가 발송되었습니다. (인증번호: " + code + ")", "entity", arr(obj("authCode", code,
                    "u_appNumber", m.appNumber, "u_userID", m.userId, "u_joinDT", m.joined.toString())));
        }
        return fail(0, "입력하신 정보와 일치하는 회원이 없습니다.");
    }

    private static String authCode() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private JsonObject updateUserInfo(Request req, Store.Member me) {
        switch (req.str("updateItem")) {
            case "PW":
                String pw = req.params.getOrDefault("u_userPWD", "");
                if (pw.length() < 4) return fail(0, "비밀번호는 4자 이상 입력해 주세요.");
                me.password = pw;
                tokens.revokeAll(me.memNum);
                return ok("returnMessage", "비밀번호가 변경되었습니다.");
            case "PWTEMP":
                me.password = "tmp" + authCode();
                tokens.revokeAll(me.memNum);
                return ok("returnMessage", "임시 비밀번호가 발급되었습니다. (임시 비밀번호: " + me.password + ")");
            case "INFO":
                String name = req.str("u_userName").trim();
                String phone = req.str("u_phoneNumber").replace("-", "");
                if (name.isEmpty()) return fail(0, "이름을 입력해 주세요.");
                if (!phone.matches("01[0-9]{8,9}")) return fail(0, "휴대폰 번호를 확인해 주세요.");
                me.name = name;
                me.phone = phone;
                me.email = req.str("u_email").trim();
                return ok("returnMessage", "회원정보가 수정되었습니다.", "entityUser", arr(userRow(me)));
            default:
                return fail(0, "변경할 항목이 없습니다.");
        }
    }

    private JsonObject sendAuth(Request req, Store.Member me) {
        String phone = req.str("phoneNumber").replace("-", "");
        if (!phone.matches("01[0-9]{8,9}")) return fail(0, "휴대폰 번호를 확인해 주세요.");
        if (req.num("isCheckUserHP", 0) == 1 && !phone.equals(me.phone)) return fail(0, "회원 정보의 휴대폰 번호와 다릅니다.");
        return ok("returnMessage", "인증번호가 발송되었습니다.", "entity", arr(obj("authCode", authCode(), "phoneNumber", phone)));
    }

    /** entity[0] = home {tml_name, moveUrl}, then the school's menu rows; stored paths get this server's base URL. */
    private JsonObject menuList(int schoolId) {
        JsonObject school = store.schools.get(schoolId);
        JsonArray only = school != null && school.has("menu") ? school.getAsJsonArray("menu") : null;
        JsonArray entity = new JsonArray();
        JsonObject home = store.menuHome.deepCopy();
        home.addProperty("moveUrl", absolute(home.get("moveUrl").getAsString()));
        entity.add(home);
        for (JsonElement e : store.menuItems) {
            if (only != null && !only.contains(e.getAsJsonObject().get("tml_code"))) continue;
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("moveUrl", absolute(row.get("moveUrl").getAsString()));
            entity.add(row);
        }
        return ok("entity", entity);
    }

    private String absolute(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : baseUrl + path;
    }

    // ---- classes and attendance ----

    private JsonObject teacherClassList(Store.Member me) {
        List<Store.SchoolClass> mine = store.classesOf(me);
        JsonArray groups = new JsonArray();
        JsonArray classes = new JsonArray();
        JsonArray teachers = new JsonArray();
        String today = Store.todayName();
        for (Map.Entry<Integer, String> g : store.classGroups.entrySet()) {
            if (mine.stream().anyMatch(c -> c.groupId == g.getKey())) {
                groups.add(obj("topGroupID", g.getKey(), "topGroupName", g.getValue()));
            }
        }
        for (Store.SchoolClass c : mine) {
            int isToday = List.of(c.days.split(",")).contains(today) ? 1 : 0;
            classes.add(obj("c_classID", c.id, "c_className", c.name, "cd_classGroupTypeID", c.groupId,
                    "isToday", isToday, "dayNameList", c.days, "studentCount", store.studentsOfClass(c.id).size()));
            for (int t : c.teachers) {
                teachers.add(obj("u_userNumber", t, "teacherName", store.userName(t), "isToday", isToday,
                        "c_classID", c.id, "c_className", c.name));
            }
        }
        return ok("entityClassGroup", groups, "entityClass", classes, "entityClassTeacher", teachers);
    }

    private Store.SchoolClass visibleClass(Request req, Store.Member me) {
        int id = req.num("c_classID", -1);
        return store.classesOf(me).stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private JsonObject classStudentList(Request req, Store.Member me) {
        Store.SchoolClass c = visibleClass(req, me);
        if (c == null || !me.isStaff()) return fail(0, "반 정보가 없습니다.");
        JsonArray rows = new JsonArray();
        for (Store.Student st : store.studentsOfClass(c.id)) {
            rows.add(obj("u_userNumber", st.number, "stName", st.name, "c_classID", c.id, "c_className", c.name,
                    "mus_attNumber", st.attNumber));
        }
        return ok("entity", rows);
    }

    private static LocalDate day(String text, LocalDate def) {
        try {
            return LocalDate.parse(text, Store.DAY);
        } catch (DateTimeParseException e) {
            return def;
        }
    }

    private JsonObject attSliderDate(Request req, Store.Member me) {
        Store.SchoolClass c = visibleClass(req, me);
        LocalDate at = day(req.str("attDate"), null);
        if (c == null || at == null) return fail(0, "반 정보가 없습니다.");
        String teacherNames = c.teachers.stream().map(store::userName).collect(Collectors.joining(","));
        JsonArray dates = new JsonArray();
        for (LocalDate d = at.minusDays(92); !d.isAfter(at.plusDays(31)); d = d.plusDays(1)) {
            if (store.dayHasMarks(c.id, d.format(Store.DAY))) dates.add(obj("attDate", d.format(Store.DAY), "isAttInfo", 1));
        }
        return ok("entityClassInfo", arr(obj("c_classID", c.id, "c_className", c.name, "teacherNameList", teacherNames,
                "dayNameList", c.days, "studentCount", store.studentsOfClass(c.id).size())), "entityAttSliderDate", dates);
    }

    private JsonObject attendanceList(Request req, Store.Member me) {
        Store.SchoolClass c = visibleClass(req, me);
        LocalDate at = day(req.str("attDate"), null);
        if (c == null || at == null) return fail(0, "반 정보가 없습니다.");
        String d = at.format(Store.DAY);
        int dayFlag = store.dayHasMarks(c.id, d) ? 1 : 0;
        JsonArray rows = new JsonArray();
        for (Store.Student st : store.studentsOfClass(c.id)) {
            if (!me.isStaff() && !me.children.contains(st.number)) continue;
            Store.AttMark a = store.mark(c.id, d, st.number, false);
            rows.add(obj("u_userNumber", st.number, "cs_classStudentID", st.classStudentId, "ca_tblID", a == null ? 0 : a.id,
                    "cd_attendanceTypeID", a == null ? 0 : a.type, "ca_isAdd", a != null && a.add ? 1 : 0,
                    "ca_isGoHome", a != null && a.goHome ? 1 : 0, "attMemo", a == null ? "" : a.memo,
                    "isAttInfo", dayFlag, "mus_name", st.name, "mus_attNumber", st.attNumber, "attDate", d));
        }
        return ok("entityAttendanceList", rows);
    }

    /** attTypeID 1 present, 2 late, 3 absent, 100 reset, 101 gone home (only present/late), 102 extra lesson. */
    private JsonObject procAttendance(Request req, Store.Member me) {
        Store.SchoolClass c = visibleClass(req, me);
        LocalDate at = day(req.str("attDate"), null);
        int type = req.num("attTypeID", -1);
        if (!me.isStaff()) return fail(-3, "출결 처리 권한이 없습니다.");
        if (c == null || at == null) return fail(0, "반 정보가 없습니다.");
        if (!List.of(1, 2, 3, 100, 101, 102).contains(type)) return fail(0, "출결 구분이 올바르지 않습니다.");
        String d = at.format(Store.DAY);
        String memo = req.str("memo");
        int done = 0;
        int skipped = 0;
        for (int number : req.ids("stUserNumberList")) {
            Store.Student st = store.students.get(number);
            if (st == null || st.classId != c.id) continue;
            Store.AttMark a = store.mark(c.id, d, number, type != 100 && type != 101);
            if (type == 100) {
                store.attendance.values().remove(a);
            } else if (type == 101) {
                if (a == null || (a.type != 1 && a.type != 2)) {
                    skipped++;
                    continue;
                }
                a.goHome = true;
            } else if (type == 102) {
                a.add = true;
                a.memo = memo;
            } else {
                a.type = type;
                a.memo = type == 1 ? "" : memo;
                if (type == 3) a.goHome = false;
            }
            done++;
            if (type != 100 && type != 102) {
                String[] words = {"", "등원하였습니다", "지각 처리되었습니다", "결석 처리되었습니다"};
                String what = type == 101 ? "하원하였습니다" : words[type];
                for (Store.Member parent : store.parentsOf(number)) {
                    store.addAlarm(parent, 21, "[" + c.name + "] " + st.name + " 학생이 " + what + ". (" + d + ")", 0, 0);
                }
            }
        }
        if (done == 0 && skipped == 0) return fail(0, "처리할 학생이 없습니다.");
        return ok("returnMessage", skipped > 0 ? "등원·지각 학생만 하원 처리되었습니다. (제외 " + skipped + "명)" : "",
                "procCount", done);
    }

    // ---- exams ----

    private List<Store.Exam> visibleExams(Store.Member me, List<Integer> classIds, LocalDate from, LocalDate to) {
        List<Integer> allowed = store.classesOf(me).stream().map(c -> c.id).collect(Collectors.toList());
        return store.exams.stream()
                .filter(x -> allowed.contains(x.classId) && (classIds == null || classIds.contains(x.classId)))
                .filter(x -> !x.date.isBefore(from) && !x.date.isAfter(to) && !x.scores.isEmpty())
                .sorted(Comparator.comparing((Store.Exam x) -> x.date).thenComparingInt(x -> x.id))
                .collect(Collectors.toList());
    }

    /** Students of an exam that the member may see, with their scores. */
    private Map<Integer, int[]> visibleScores(Store.Member me, Store.Exam x) {
        Map<Integer, int[]> out = new LinkedHashMap<>();
        x.scores.forEach((st, sc) -> {
            if (me.isStaff() || me.children.contains(st)) out.put(st, sc);
        });
        return out;
    }

    private JsonObject examRow(Store.Exam x) {
        Store.SchoolClass c = store.classes.get(x.classId);
        return obj("examID", x.id, "examName", x.name, "examDate", x.date.format(Store.DAY), "examDT", x.date.format(Store.DAY),
                "c_classID", x.classId, "className", c.name, "classGroupTypeID", c.groupId,
                "classGroupTypeName", store.classGroups.getOrDefault(c.groupId, ""), "u_userNumber", x.writer,
                "writerName", store.userName(x.writer), "subjectCount", x.subjects.size());
    }

    private JsonObject examList(Request req, Store.Member me) {
        LocalDate month;
        try {
            month = LocalDate.parse(req.str("examDT") + ".01", Store.DAY);
        } catch (DateTimeParseException e) {
            return fail(0, "조회 월이 올바르지 않습니다.");
        }
        JsonArray all = new JsonArray();
        JsonArray classes = new JsonArray();
        JsonArray students = new JsonArray();
        List<Integer> seen = new ArrayList<>();
        for (Store.Exam x : visibleExams(me, null, month, month.plusMonths(1).minusDays(1))) {
            JsonObject row = examRow(x);
            all.add(row);
            if (!seen.contains(x.classId)) {
                seen.add(x.classId);
                classes.add(obj("classGroupTypeID", row.get("classGroupTypeID"), "classGroupTypeName",
                        row.get("classGroupTypeName"), "c_classID", x.classId, "className", row.get("className")));
            }
            visibleScores(me, x).forEach((st, sc) -> {
                JsonObject s = row.deepCopy();
                s.addProperty("u_userNumber", st);
                s.addProperty("stName", store.userName(st));
                s.addProperty("stScore", Arrays.stream(sc).sum());
                students.add(s);
            });
        }
        return ok("entityExamAll", all, "entityExamClass", classes, "entityExamStudent", students);
    }

    /**
     * GetExamAnalysisList: exams of a class (c_classID) or of a student's class (stUserNumber) between
     * startDT and endDT; GetExamAnalysisListClass: the chosen class. The score lists keep one order:
     * the i-th total row, the i-th exam of the student rows and the i-th exam row are the same exam.
     */
    private JsonObject examAnalysis(Request req, Store.Member me, boolean classOnly) {
        LocalDate to = day(req.str("endDT"), LocalDate.now());
        LocalDate from = day(req.str("startDT"), to.minusMonths(1));
        int classId = req.num("c_classID", 0);
        int student = req.num("stUserNumber", 0);
        List<Integer> classIds = new ArrayList<>();
        if (classId > 0 || classOnly) {
            classIds.add(classId);
        } else if (student > 0 && store.students.containsKey(student)) {
            classIds.add(store.students.get(student).classId);
        } else {
            store.classesOf(me).forEach(c -> classIds.add(c.id));
        }
        List<Store.Exam> exams = visibleExams(me, classIds, from, to);
        JsonArray examRows = new JsonArray();
        JsonArray classRows = new JsonArray();
        JsonArray totals = new JsonArray();
        JsonArray scores = new JsonArray();
        JsonArray subjects = new JsonArray();
        List<Integer> seen = new ArrayList<>();
        for (Store.Exam x : exams) {
            Map<Integer, int[]> sc = visibleScores(me, x);
            if (sc.isEmpty()) continue;
            JsonObject row = examRow(x);
            examRows.add(row);
            if (!seen.contains(x.classId)) {
                seen.add(x.classId);
                classRows.add(obj("c_classID", x.classId, "className", row.get("className"),
                        "classGroupTypeID", row.get("classGroupTypeID"), "classGroupTypeName", row.get("classGroupTypeName")));
            }
            int max = x.subjects.size() * 100;
            List<Map.Entry<Integer, int[]>> ranked = new ArrayList<>(sc.entrySet());
            ranked.sort(Comparator.comparingInt((Map.Entry<Integer, int[]> e) -> -Arrays.stream(e.getValue()).sum()));
            double sum = 0;
            for (Map.Entry<Integer, int[]> e : ranked) {
                int total = Arrays.stream(e.getValue()).sum();
                sum += total;
                int rank = 1 + (int) ranked.stream().filter(o -> Arrays.stream(o.getValue()).sum() > total).count();
                scores.add(obj("examID", x.id, "ce_examID", x.id, "examName", x.name, "stUserNumber", e.getKey(),
                        "stName", store.userName(e.getKey()), "stRank", rank, "examStCount", ranked.size(),
                        "stScore", total, "maxScore", max, "stMemo", ""));
                for (int i = 0; i < x.subjects.size(); i++) {
                    subjects.add(obj("ce_examID", x.id, "stUserNumber", e.getKey(), "examSubjectName", x.subjects.get(i),
                            "stSubjectScore", e.getValue()[i]));
                }
            }
            double avg = Math.round(sum / ranked.size() / max * 1000) / 10.0;
            totals.add(obj("examID", x.id, "examName", x.name, "examDT", x.date.format(Store.DAY), "maxScore", max,
                    "totalAvgScore", String.valueOf(avg), "examStCount", ranked.size()));
        }
        return ok("entityExamList", examRows, "entityExamClassList", classRows, "entityExamTotalScoreList", totals,
                "entityExamStScoreList", scores, "entityExamStScoreListSubject", subjects);
    }
}
