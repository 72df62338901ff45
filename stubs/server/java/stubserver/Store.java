/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * Store: the server's whole state, held in memory and seeded from stubs/server/seed.json.
 * Every reply is computed from this state; every write changes it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy.MM");
    static final String[] WEEKDAYS = {"월", "화", "수", "목", "금", "토", "일"};

    static final class Member {
        String memNum, userId, password, name, phone, email, imgUrl;
        int appNumber, userType, userNumber, notiType = 1, defaultSchoolId;
        LocalDate joined;
        List<Integer> children = new ArrayList<>(), otherSchools = new ArrayList<>();
        boolean withdrawn, dormant;

        boolean isStaff() { return userType >= 10 && userType <= 20; }
        String typeLabel() { return isStaff() ? "선생님" : "학부모"; }
    }

    static final class SchoolClass {
        int id, groupId;
        String name, days;
        List<Integer> teachers = new ArrayList<>();
    }

    static final class Student {
        int number, classId, classStudentId;
        String name, attNumber;
    }

    static final class Attachment {
        int id, type;          // 1 URL, 2 file, 3 photo
        String info, name;     // URL or stored path; display name
        long size;
    }

    static final class Comment {
        int id, parentId, writer, replyUserNumber;
        String contents;
        LocalDateTime at;
    }

    static final class Post {
        int id, type, targetType, writer;
        String title, contents;
        LocalDateTime at;
        List<Integer> classIds = new ArrayList<>(), students = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        Map<Integer, Integer> likes = new LinkedHashMap<>();          // userNumber -> like number 1..5
        Map<Integer, LocalDateTime> reads = new LinkedHashMap<>();    // reader userNumber -> when
        Map<Integer, String> homework = new LinkedHashMap<>();        // student -> "Y" / "N"
    }

    static final class Exam {
        int id, classId, writer;
        String name;
        LocalDate date;
        List<String> subjects = new ArrayList<>();
        Map<Integer, int[]> scores = new LinkedHashMap<>();          // student -> score per subject
    }

    static final class AttMark {
        int id, type;          // 0 none, 1 present, 2 late, 3 absent
        boolean add, goHome;
        String memo = "";
    }

    static final class Alarm {
        int id, schoolId, type, communityId, parentType;
        String memNum, content, title = "", noticeId = "";   // title and noticeId: an operator notice's (type 100)
        LocalDateTime at;
        boolean read, noticeMFlag;
    }

    static final class StoredFile {
        byte[] data;
        String contentType, name;
    }

    String appVersion, appUrl;
    boolean mustUpdate;
    int schoolId, schoolFeeType;
    String schoolName, schoolCode, subdomain;
    JsonObject menuHome;
    JsonArray menuItems;
    final Map<Integer, JsonObject> schools = new LinkedHashMap<>();   // s_schoolID -> seed entry: the school, then otherSchools
    final Map<Integer, String> classGroups = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<Integer, SchoolClass> classes = new LinkedHashMap<>();
    final Map<Integer, Student> students = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Exam> exams = new ArrayList<>();
    final Map<String, AttMark> attendance = new LinkedHashMap<>();   // "class|yyyy.MM.dd|student"
    final List<Alarm> alarms = new ArrayList<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();      // path -> file
    final Map<String, JsonObject> deviceLog = new LinkedHashMap<>();  // memNum -> last appMemLog body
    private int nextId = 1000;

    int newId() { return ++nextId; }

    static Store load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        Store s = new Store();
        LocalDate today = LocalDate.now();
        JsonObject app = seed.getAsJsonObject("app");
        s.appVersion = app.get("appVersion").getAsString();
        s.mustUpdate = app.get("mustUpdateFlag").getAsBoolean();
        s.appUrl = app.get("appUrl").getAsString();
        JsonObject school = seed.getAsJsonObject("school");
        s.schoolId = school.get("s_schoolID").getAsInt();
        s.schoolName = school.get("s_schoolName").getAsString();
        s.schoolCode = school.get("s_schoolCode").getAsString();
        s.schoolFeeType = school.get("schoolFeeType").getAsInt();
        s.subdomain = school.get("subdomain").getAsString();
        s.schools.put(s.schoolId, school);
        for (JsonElement e : seed.getAsJsonArray("otherSchools")) {
            s.schools.put(e.getAsJsonObject().get("s_schoolID").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("members")) {
            JsonObject o = e.getAsJsonObject();
            Member m = new Member();
            m.memNum = o.get("memNum").getAsString();
            m.appNumber = o.get("u_appNumber").getAsInt();
            m.userId = o.get("u_userID").getAsString();
            m.password = o.get("password").getAsString();
            m.name = o.get("u_userName").getAsString();
            m.phone = o.get("u_phoneNumber").getAsString();
            m.email = o.get("u_email").getAsString();
            m.userType = o.get("cd_userTypeID").getAsInt();
            m.userNumber = o.get("u_userNumber").getAsInt();
            m.imgUrl = o.get("u_imgUrl").getAsString();
            m.joined = today.minusDays(o.get("joinDaysAgo").getAsInt());
            m.children = ints(o.get("children"));
            m.otherSchools = ints(o.get("otherSchools"));
            m.dormant = o.has("dormant") && o.get("dormant").getAsBoolean();
            m.defaultSchoolId = s.schoolId;
            s.members.add(m);
        }
        for (JsonElement e : seed.getAsJsonArray("classGroups")) {
            JsonObject o = e.getAsJsonObject();
            s.classGroups.put(o.get("topGroupID").getAsInt(), o.get("topGroupName").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("classes")) {
            JsonObject o = e.getAsJsonObject();
            SchoolClass c = new SchoolClass();
            c.id = o.get("c_classID").getAsInt();
            c.name = o.get("c_className").getAsString();
            c.groupId = o.get("cd_classGroupTypeID").getAsInt();
            c.teachers = ints(o.get("teachers"));
            c.days = o.get("dayNameList").getAsString();
            s.classes.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("students")) {
            JsonObject o = e.getAsJsonObject();
            Student st = new Student();
            st.number = o.get("u_userNumber").getAsInt();
            st.name = o.get("stName").getAsString();
            st.classId = o.get("c_classID").getAsInt();
            st.attNumber = o.get("mus_attNumber").getAsString();
            st.classStudentId = 9000 + st.number;
            s.students.put(st.number, st);
        }
        s.menuHome = seed.getAsJsonObject("menus").getAsJsonObject("home");
        s.menuItems = seed.getAsJsonObject("menus").getAsJsonArray("items");
        for (JsonElement e : seed.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            s.putFile(o.get("path").getAsString(), FileStore.solidPng(o.get("color").getAsString()), "image/png");
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            s.loadPost(e.getAsJsonObject(), today);
        }
        for (JsonElement e : seed.getAsJsonArray("exams")) {
            JsonObject o = e.getAsJsonObject();
            Exam x = new Exam();
            x.id = o.get("examID").getAsInt();
            x.name = o.get("examName").getAsString();
            x.classId = o.get("c_classID").getAsInt();
            x.date = today.minusDays(o.get("daysAgo").getAsInt());
            SchoolClass c = s.classes.get(x.classId);
            x.writer = c.teachers.isEmpty() ? 0 : c.teachers.get(0);
            for (JsonElement sub : o.getAsJsonArray("subjects")) x.subjects.add(sub.getAsString());
            for (Map.Entry<String, JsonElement> sc : o.getAsJsonObject("scores").entrySet()) {
                x.scores.put(Integer.parseInt(sc.getKey()), ints(sc.getValue()).stream().mapToInt(Integer::intValue).toArray());
            }
            s.exams.add(x);
        }
        for (JsonElement e : seed.getAsJsonArray("attendance")) {
            JsonObject o = e.getAsJsonObject();
            AttMark a = s.mark(o.get("c_classID").getAsInt(), today.minusDays(o.get("daysAgo").getAsInt()).format(DAY),
                    o.get("u_userNumber").getAsInt(), true);
            a.type = o.get("type").getAsInt();
            a.goHome = o.has("goHome") && o.get("goHome").getAsBoolean();
            a.memo = o.has("memo") ? o.get("memo").getAsString() : "";
        }
        for (JsonElement e : seed.getAsJsonArray("notices")) {
            JsonObject o = e.getAsJsonObject();
            for (Member m : s.members) {
                Alarm a = s.addAlarm(m, 100, o.get("alarmContent").getAsString(), 0, 0);
                a.title = o.get("alarmTitle").getAsString();
                a.noticeId = o.get("noticeId").getAsString();
                a.noticeMFlag = o.get("noticeMFlag").getAsBoolean();
                a.read = o.get("read").getAsBoolean();
                a.at = today.minusDays(o.get("daysAgo").getAsInt()).atTime(10, 0);
            }
        }
        return s;
    }

    private void loadPost(JsonObject o, LocalDate today) {
        Post p = new Post();
        p.id = o.get("cmt_communityID").getAsInt();
        p.type = o.get("cd_communityTypeID").getAsInt();
        p.targetType = o.get("cmt_targetTypeID").getAsInt();
        p.writer = o.get("writer").getAsInt();
        p.at = today.minusDays(o.get("daysAgo").getAsInt()).atTime(9, 30).plusMinutes(p.id);
        p.title = o.get("cmt_title").getAsString();
        p.contents = o.get("cmt_contents").getAsString();
        p.classIds = ints(o.get("classes"));
        p.students = ints(o.get("students"));
        if (o.has("links")) {
            for (JsonElement l : o.getAsJsonArray("links")) p.attachments.add(attachment(1, l.getAsString(), l.getAsString(), 0));
        }
        if (o.has("photos")) {
            for (JsonElement ph : o.getAsJsonArray("photos")) {
                StoredFile f = files.get(ph.getAsString());
                p.attachments.add(attachment(3, ph.getAsString(), baseName(ph.getAsString()), f == null ? 0 : f.data.length));
            }
        }
        if (o.has("homework")) {
            for (Map.Entry<String, JsonElement> h : o.getAsJsonObject("homework").entrySet()) {
                p.homework.put(Integer.parseInt(h.getKey()), h.getValue().getAsString());
            }
        }
        if (o.has("likes")) {
            for (Map.Entry<String, JsonElement> l : o.getAsJsonObject("likes").entrySet()) {
                p.likes.put(Integer.parseInt(l.getKey()), l.getValue().getAsInt());
            }
        }
        for (int reader : ints(o.get("readBy"))) p.reads.put(reader, p.at.plusHours(2));
        if (o.has("comments")) {
            for (JsonElement ce : o.getAsJsonArray("comments")) {
                Comment c = new Comment();
                c.id = newId();
                c.writer = ce.getAsJsonObject().get("writer").getAsInt();
                c.contents = ce.getAsJsonObject().get("contents").getAsString();
                c.at = p.at.plusHours(3);
                p.comments.add(c);
            }
        }
        posts.put(p.id, p);
    }

    static List<Integer> ints(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsInt());
        }
        return out;
    }

    static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    Attachment attachment(int type, String info, String name, long size) {
        Attachment a = new Attachment();
        a.id = newId();
        a.type = type;
        a.info = info;
        a.name = name;
        a.size = size;
        return a;
    }

    void putFile(String path, byte[] data, String contentType) {
        StoredFile f = new StoredFile();
        f.data = data;
        f.contentType = contentType;
        f.name = baseName(path);
        files.put(path, f);
    }

    // ---- look-ups ----

    Member memberByAppNumber(int appNumber) {
        for (Member m : members) if (m.appNumber == appNumber && !m.withdrawn) return m;
        return null;
    }

    Member memberByUserNumber(int userNumber) {
        for (Member m : members) if (m.userNumber == userNumber) return m;
        return null;
    }

    Member memberByMemNum(String memNum) {
        for (Member m : members) if (m.memNum.equals(memNum) && !m.withdrawn) return m;
        return null;
    }

    Member memberByUserId(String userId) {
        for (Member m : members) if (m.userId.equalsIgnoreCase(userId) && !m.withdrawn) return m;
        return null;
    }

    /** The member whose id and password match, or null. */
    Member authenticate(String userId, String password) {
        Member m = userId == null ? null : memberByUserId(userId.trim());
        return m != null && m.password.equals(password) ? m : null;
    }

    String userName(int userNumber) {
        Member m = memberByUserNumber(userNumber);
        if (m != null) return m.name;
        Student st = students.get(userNumber);
        return st == null ? "" : st.name;
    }

    String className(int classId) {
        SchoolClass c = classes.get(classId);
        return c == null ? "" : c.name;
    }

    List<Student> studentsOfClass(int classId) {
        List<Student> out = new ArrayList<>();
        for (Student st : students.values()) if (st.classId == classId) out.add(st);
        return out;
    }

    /** The member's schools, the default one first. */
    List<Integer> schoolIdsOf(Member m) {
        List<Integer> out = new ArrayList<>(m.otherSchools);
        out.add(0, schoolId);
        out.remove((Integer) m.defaultSchoolId);
        out.add(0, m.defaultSchoolId);
        return out;
    }

    /** The classes a member may see: a teacher's own classes, or the classes of a parent's children. */
    List<SchoolClass> classesOf(Member m) {
        List<SchoolClass> out = new ArrayList<>();
        for (SchoolClass c : classes.values()) {
            boolean mine = m.isStaff() ? (m.userType < 20 || c.teachers.contains(m.userNumber))
                    : m.children.stream().anyMatch(ch -> students.containsKey(ch) && students.get(ch).classId == c.id);
            if (mine) out.add(c);
        }
        return out;
    }

    /** Students a post is meant for: everybody, the students of its classes, or its chosen students. */
    List<Integer> targetStudents(Post p) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Student st : students.values()) {
            if (p.targetType == 0 || (p.targetType == 1 && p.classIds.contains(st.classId))
                    || (p.targetType == 2 && p.students.contains(st.number))) {
                out.add(st.number);
            }
        }
        return new ArrayList<>(out);
    }

    List<Member> parentsOf(int student) {
        List<Member> out = new ArrayList<>();
        for (Member m : members) if (!m.isStaff() && m.children.contains(student) && !m.withdrawn) out.add(m);
        return out;
    }

    /** Members a post concerns, besides its writer: the parents of its students, and all staff for a post to everybody. */
    List<Member> concernedMembers(Post p) {
        Set<Member> out = new LinkedHashSet<>();
        for (int st : targetStudents(p)) out.addAll(parentsOf(st));
        if (p.targetType == 0) {
            for (Member m : members) if (m.isStaff() && !m.withdrawn) out.add(m);
        }
        out.removeIf(m -> m.userNumber == p.writer);
        return new ArrayList<>(out);
    }

    /** Whether a member may see a post: staff see every post, parents only those meant for their children. */
    boolean canSee(Member m, Post p) {
        if (m.isStaff() || p.writer == m.userNumber) return true;
        List<Integer> targets = targetStudents(p);
        return m.children.stream().anyMatch(targets::contains);
    }

    AttMark mark(int classId, String day, int student, boolean create) {
        String key = classId + "|" + day + "|" + student;
        AttMark a = attendance.get(key);
        if (a == null && create) {
            a = new AttMark();
            a.id = newId();
            attendance.put(key, a);
        }
        return a;
    }

    boolean dayHasMarks(int classId, String day) {
        String prefix = classId + "|" + day + "|";
        for (Map.Entry<String, AttMark> e : attendance.entrySet()) {
            if (e.getKey().startsWith(prefix) && (e.getValue().type > 0 || e.getValue().add)) return true;
        }
        return false;
    }

    static String todayName() {
        return WEEKDAYS[LocalDate.now().getDayOfWeek().getValue() - 1];
    }

    Alarm addAlarm(Member to, int type, String content, int communityId, int parentType) {
        Alarm a = new Alarm();
        a.id = newId();
        a.memNum = to.memNum;
        a.schoolId = schoolId;
        a.type = type;
        a.content = content;
        a.communityId = communityId;
        a.parentType = parentType;
        a.at = LocalDateTime.now();
        alarms.add(a);
        return a;
    }
}
