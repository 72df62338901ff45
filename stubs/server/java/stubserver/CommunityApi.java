/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * CommunityApi: the board commands of POST /api_pro/api.asp (types 1 album, 4 notice, 41 homework).
 *
 * List row fields (GetCommunityList entity[], also entity[0] of GetCommunityInfo):
 *   cmt_communityID, cd_communityTypeID, cmt_targetTypeID (0 all, 1 classes, 2 students), cmt_title,
 *   cmt_contents, cmt_registDT "yyyy.MM.dd", cmt_registTime "HH:mm", cmt_registFullDT "yyyy.MM.dd HH:mm",
 *   u_userNumber (writer), writerName, writerType, writerImgUrl, isMine (1/0), targetName,
 *   studentClassName, thumbImgUrl (first photo path or ""), photoCount, fileCount, linkCount,
 *   commentCount, likeCount, myLikeNumber (0 none, 1..5), readCount, notReadCount, isRead (1/0),
 *   hwInfo ("done/notDone/unchecked" counts, e.g. "1/1/4"), totalCount.
 *
 * GetCommunityInfo (u_appNumber, s_schoolId, cmt_communityID) reply; reading marks the post read:
 *   returnCode 1; 0 with returnMessage "삭제되었거나 없는 글입니다." when the post is gone.
 *   entity[0]        the post: the row fields above.
 *   entityAttach[]   cmta_attachID, cmta_attachTypeID (1 URL, 2 file, 3 photo), cmta_attachInfo (the URL,
 *                    or a served path "/upload/..." to put after the file host), cmta_attachName,
 *                    cmta_attachSize (text, e.g. "12.3KB"), cmta_attachByte (number of bytes).
 *   entityLike[]     u_userNumber, userID, userName, userType ("선생님"/"학부모"), u_imgUrl, cmtl_likeNumber (1..5).
 *   entityComment[]  cmtc_commentID, cmtc_parentID (0 = top level, else the comment answered),
 *                    cmtc_contents, cmtc_registDT "yyyy.MM.dd HH:mm", u_userNumber, userName, userType,
 *                    u_imgUrl, replyUserNumber, replyUserName, isMine (1/0); replies follow their comment.
 *   entityTarget[]   c_classID, c_className, u_userNumber, stName (as GetCommunityTargetList).
 *   top level also:  myLikeNumber, likeCount, commentCount, readTotalCount, notReadTotalCount.
 * ProcCommunityComment procType: 1 add, 2 reply (replyCommentID, replyUserNumber), 3 delete (delCommentID);
 *   answers entityComment and commentCount. ProcCommunityLike myLikeNumber 0 removes, 1..5 sets;
 *   answers entityLike, likeCount, myLikeNumber.
 * GetCommunityInfoLikeRead listType 1 read / 2 unread rows, one per target student: lastIndex (position,
 *   the paging cursor), totalRecordCount, u_userNumber, stName, c_classID, c_className, userName (parents),
 *   userType, u_imgUrl, readDT; top level readTotalCount, notReadTotalCount, entityLike when isLikeList=1.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static stubserver.Reply.fail;
import static stubserver.Reply.obj;
import static stubserver.Reply.ok;

final class CommunityApi {

    static final int PAGE = 20;
    static final Set<String> COMMANDS = Set.of("GetCommunityList", "ProcCommunity", "GetCommunityInfo",
            "GetCommunityInfoLikeRead", "GetCommunityTargetList", "DeleteCommunity", "ProcCommunityComment",
            "ProcCommunityLike", "InsertTongNotifyCommunity", "ReSendCommunityPush", "GetClassStudentList_HW",
            "ProcHomeworkCheck");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    private final Store store;

    CommunityApi(Store store) {
        this.store = store;
    }

    /** The reply to a board command, or null when cmd is not one. */
    JsonObject handle(String cmd, Request req, Store.Member me) {
        if (!COMMANDS.contains(cmd)) return null;
        switch (cmd) {
            case "GetCommunityList":
                return list(req, me);
            case "ProcCommunity":
                return save(req, me);
            default:
                break;
        }
        Store.Post p = store.posts.get(req.num("cmt_communityID", -1));
        if (p == null) return fail(0, "삭제되었거나 없는 글입니다.");
        if (!store.canSee(me, p)) return fail(-3, "열람 권한이 없습니다.");
        boolean staffOnly = !cmd.equals("GetCommunityInfo") && !cmd.equals("ProcCommunityComment")
                && !cmd.equals("ProcCommunityLike");
        if (staffOnly && !me.isStaff()) return fail(-3, "권한이 없습니다.");
        switch (cmd) {
            case "GetCommunityInfo":
                return info(p, me);
            case "GetCommunityInfoLikeRead":
                return likeRead(req, p, me);
            case "GetCommunityTargetList":
                return ok("entity", targets(p, req.num("cmt_targetTypeID", p.targetType)));
            case "DeleteCommunity":
                store.posts.remove(p.id);
                return ok("returnMessage", "삭제되었습니다.");
            case "ProcCommunityComment":
                return comment(req, p, me);
            case "ProcCommunityLike":
                return like(req, p, me);
            case "InsertTongNotifyCommunity":
                return notifyUnread(req, p);
            case "ReSendCommunityPush":
                return resend(req, p);
            case "GetClassStudentList_HW":
                return req.num("searchType", 2) == 1 ? ok("entity", homeworkClasses(p))
                        : ok("entity", homeworkStudents(p, req.num("c_classID", 0)), "hwInfo", hwInfo(p));
            case "ProcHomeworkCheck":
                return homeworkCheck(req, p);
            default:
                return null;
        }
    }

    // ---- list and rows ----

    private boolean matches(Request req, Store.Post p, Store.Member me) {
        if (p.type != req.num("cd_communityTypeID", p.type) || !store.canSee(me, p)) return false;
        int target = req.num("cmt_targetTypeID", -1);
        if (target >= 0 && p.targetType != target) return false;
        List<Integer> students = store.targetStudents(p);
        Set<Integer> classIds = new LinkedHashSet<>(p.targetType == 1 ? p.classIds : new ArrayList<>());
        for (int st : students) classIds.add(store.students.get(st).classId);
        int group = req.num("cd_classGroupTypeID", -1);
        if (group >= 0 && p.targetType != 0 && classIds.stream().noneMatch(c -> store.classes.get(c).groupId == group)) {
            return false;
        }
        int classId = req.num("c_classID", -1);
        if (classId > 0 && p.targetType != 0 && !classIds.contains(classId)) return false;
        String name = req.str("stName");
        if (!name.isEmpty()) {
            boolean named = p.targetType != 0 && students.stream().anyMatch(st -> store.students.get(st).name.contains(name));
            return named || p.title.contains(name) || p.contents.contains(name);
        }
        return true;
    }

    /** Newest first; lastIndex is the last cmt_communityID already shown (0 = first page). */
    private JsonObject list(Request req, Store.Member me) {
        List<Store.Post> found = store.posts.values().stream().filter(p -> matches(req, p, me))
                .sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
        int last = req.num("lastIndex", 0);
        JsonArray rows = new JsonArray();
        for (Store.Post p : found) {
            if (rows.size() == PAGE) break;
            if (last <= 0 || p.id < last) rows.add(row(p, me, found.size()));
        }
        return ok("entity", rows, "totalCount", found.size());
    }

    private JsonObject row(Store.Post p, Store.Member me, int totalCount) {
        Store.Member writer = store.memberByUserNumber(p.writer);
        List<Integer> students = store.targetStudents(p);
        long readCount = students.stream().filter(st -> readAt(p, st) != null).count();
        String thumb = p.attachments.stream().filter(a -> a.type == 3).map(a -> a.info).findFirst().orElse("");
        return obj("cmt_communityID", p.id, "cd_communityTypeID", p.type, "cmt_targetTypeID", p.targetType,
                "cmt_title", p.title, "cmt_contents", p.contents, "cmt_registDT", p.at.format(Store.DAY),
                "cmt_registTime", p.at.format(TIME), "cmt_registFullDT", p.at.format(FULL), "u_userNumber", p.writer,
                "writerName", store.userName(p.writer), "writerType", writer == null ? "" : writer.typeLabel(),
                "writerImgUrl", writer == null ? "" : writer.imgUrl, "isMine", p.writer == me.userNumber ? 1 : 0,
                "targetName", targetName(p), "studentClassName", studentClassName(p), "thumbImgUrl", thumb,
                "photoCount", count(p, 3), "fileCount", count(p, 2), "linkCount", count(p, 1),
                "commentCount", p.comments.size(), "likeCount", p.likes.size(),
                "myLikeNumber", p.likes.getOrDefault(me.userNumber, 0), "readCount", readCount,
                "notReadCount", students.size() - readCount,
                "isRead", p.writer == me.userNumber || p.reads.containsKey(me.userNumber) ? 1 : 0,
                "hwInfo", p.type == 41 ? hwInfo(p) : "", "totalCount", totalCount);
    }

    private static long count(Store.Post p, int type) {
        return p.attachments.stream().filter(a -> a.type == type).count();
    }

    private String targetName(Store.Post p) {
        if (p.targetType == 1) return p.classIds.stream().map(store::className).collect(Collectors.joining(", "));
        if (p.targetType == 2) return p.students.stream().map(store::userName).collect(Collectors.joining(", "));
        return "전체";
    }

    private String studentClassName(Store.Post p) {
        if (p.targetType != 2) return "";
        return p.students.stream().filter(store.students::containsKey).map(st -> store.className(store.students.get(st).classId))
                .distinct().collect(Collectors.joining(", "));
    }

    /** When a parent of the student read the post, or null. */
    private LocalDateTime readAt(Store.Post p, int student) {
        for (Store.Member parent : store.parentsOf(student)) {
            if (p.reads.containsKey(parent.userNumber)) return p.reads.get(parent.userNumber);
        }
        return null;
    }

    private JsonArray targets(Store.Post p, int type) {
        JsonArray rows = new JsonArray();
        if (type == 1) {
            for (int c : p.classIds) rows.add(obj("c_classID", c, "c_className", store.className(c)));
        } else if (type == 2) {
            for (int number : p.students) {
                Store.Student st = store.students.get(number);
                if (st != null) {
                    rows.add(obj("c_classID", st.classId, "c_className", store.className(st.classId),
                            "u_userNumber", st.number, "stName", st.name));
                }
            }
        }
        return rows;
    }

    // ---- detail, likes, comments, readers ----

    private JsonObject info(Store.Post p, Store.Member me) {
        if (p.writer != me.userNumber) p.reads.putIfAbsent(me.userNumber, LocalDateTime.now());
        JsonObject post = row(p, me, 1);
        JsonArray attach = new JsonArray();
        for (Store.Attachment a : p.attachments) {
            attach.add(obj("cmta_attachID", a.id, "cmta_attachTypeID", a.type, "cmta_attachInfo", a.info,
                    "cmta_attachName", a.name, "cmta_attachSize", sizeText(a.size), "cmta_attachByte", a.size));
        }
        return ok("entity", Reply.arr(post), "entityAttach", attach, "entityLike", likes(p),
                "entityComment", comments(p, me), "entityTarget", targets(p, p.targetType),
                "myLikeNumber", post.get("myLikeNumber"), "likeCount", p.likes.size(), "commentCount", p.comments.size(),
                "readTotalCount", post.get("readCount"), "notReadTotalCount", post.get("notReadCount"));
    }

    static String sizeText(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        return String.format("%.1fMB", bytes / 1024.0 / 1024.0);
    }

    private JsonArray likes(Store.Post p) {
        JsonArray rows = new JsonArray();
        p.likes.forEach((user, number) -> {
            Store.Member m = store.memberByUserNumber(user);
            rows.add(obj("u_userNumber", user, "userID", m == null ? "" : m.userId, "userName", store.userName(user),
                    "userType", m == null ? "" : m.typeLabel(), "u_imgUrl", m == null ? "" : m.imgUrl, "cmtl_likeNumber", number));
        });
        return rows;
    }

    private JsonArray comments(Store.Post p, Store.Member me) {
        JsonArray rows = new JsonArray();
        for (Store.Comment top : p.comments) {
            if (top.parentId != 0) continue;
            rows.add(commentRow(top, me));
            for (Store.Comment reply : p.comments) {
                if (reply.parentId == top.id) rows.add(commentRow(reply, me));
            }
        }
        return rows;
    }

    private JsonObject commentRow(Store.Comment c, Store.Member me) {
        Store.Member m = store.memberByUserNumber(c.writer);
        return obj("cmtc_commentID", c.id, "cmtc_parentID", c.parentId, "cmtc_contents", c.contents,
                "cmtc_registDT", c.at.format(FULL), "u_userNumber", c.writer, "userName", store.userName(c.writer),
                "userType", m == null ? "" : m.typeLabel(), "u_imgUrl", m == null ? "" : m.imgUrl,
                "replyUserNumber", c.replyUserNumber, "replyUserName", c.replyUserNumber > 0 ? store.userName(c.replyUserNumber) : "",
                "isMine", c.writer == me.userNumber ? 1 : 0);
    }

    private JsonObject comment(Request req, Store.Post p, Store.Member me) {
        int procType = req.num("procType", 1);
        if (procType == 3) {
            int id = req.num("delCommentID", -1);
            Store.Comment c = p.comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (c == null) return fail(0, "삭제되었거나 없는 댓글입니다.");
            if (c.writer != me.userNumber && !me.isStaff()) return fail(-3, "삭제 권한이 없습니다.");
            p.comments.removeIf(x -> x.id == id || x.parentId == id);
            return ok("entityComment", comments(p, me), "commentCount", p.comments.size());
        }
        String text = req.str("cmtc_contents");
        if (text.isEmpty()) return fail(0, "댓글 내용을 입력해 주세요.");
        Store.Comment c = new Store.Comment();
        if (procType == 2) {
            int id = req.num("replyCommentID", -1);
            Store.Comment parent = p.comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (parent == null) return fail(0, "삭제되었거나 없는 댓글입니다.");
            c.parentId = parent.parentId == 0 ? parent.id : parent.parentId;
            c.replyUserNumber = req.num("replyUserNumber", parent.writer);
        }
        c.id = store.newId();
        c.writer = me.userNumber;
        c.contents = text;
        c.at = LocalDateTime.now();
        p.comments.add(c);
        Set<Store.Member> notify = new LinkedHashSet<>();
        notify.add(store.memberByUserNumber(p.writer));
        if (c.replyUserNumber > 0) notify.add(store.memberByUserNumber(c.replyUserNumber));
        for (Store.Member m : notify) {
            if (m != null && m != me && !m.withdrawn) {
                store.addAlarm(m, 11, "[댓글] " + me.name + ": " + text, p.id, p.type);
            }
        }
        return ok("entityComment", comments(p, me), "commentCount", p.comments.size(), "cmtc_commentID", c.id);
    }

    private JsonObject like(Request req, Store.Post p, Store.Member me) {
        int number = req.num("myLikeNumber", -1);
        if (number < 0 || number > 5) return fail(0, "공감 구분이 올바르지 않습니다.");
        if (number == 0) p.likes.remove(me.userNumber);
        else p.likes.put(me.userNumber, number);
        return ok("entityLike", likes(p), "likeCount", p.likes.size(), "myLikeNumber", number);
    }

    private JsonObject likeRead(Request req, Store.Post p, Store.Member me) {
        boolean wantRead = req.num("listType", 1) != 2;
        int last = req.num("lastIndex", 0);
        List<Integer> students = store.targetStudents(p);
        List<Integer> picked = students.stream().filter(st -> (readAt(p, st) != null) == wantRead).collect(Collectors.toList());
        JsonArray rows = new JsonArray();
        if (req.num("isReadList", 1) == 1) {
            for (int i = last; i < picked.size() && rows.size() < PAGE; i++) {
                Store.Student st = store.students.get(picked.get(i));
                LocalDateTime at = readAt(p, st.number);
                String parents = store.parentsOf(st.number).stream().map(m -> m.name).collect(Collectors.joining(", "));
                rows.add(obj("lastIndex", i + 1, "totalRecordCount", picked.size(), "u_userNumber", st.number,
                        "stName", st.name, "c_classID", st.classId, "c_className", store.className(st.classId),
                        "userName", parents, "userType", "학부모", "u_imgUrl", "", "readDT", at == null ? "" : at.format(FULL)));
            }
        }
        int readTotal = wantRead ? picked.size() : students.size() - picked.size();
        JsonObject reply = ok("entity", rows, "readTotalCount", readTotal, "notReadTotalCount", students.size() - readTotal);
        if (req.num("isLikeList", 0) == 1) reply.add("entityLike", likes(p));
        return reply;
    }

    // ---- writing ----

    private JsonObject save(Request req, Store.Member me) {
        if (!me.isStaff()) return fail(-3, "글쓰기 권한이 없습니다.");
        int id = req.num("cmt_communityID", 0);
        Store.Post old = id > 0 ? store.posts.get(id) : null;
        if (id > 0 && old == null) return fail(0, "삭제되었거나 없는 글입니다.");
        int type = req.num("cd_communityTypeID", -1);
        if (type != 1 && type != 4 && type != 41) return fail(0, "게시판 구분이 올바르지 않습니다.");
        int target = req.num("cmt_targetTypeID", 0);
        List<Integer> classIds = req.ids("c_classIDList");
        classIds.removeIf(c -> !store.classes.containsKey(c));
        List<Integer> students = req.ids("stUserNumberList");
        students.removeIf(st -> !store.students.containsKey(st));
        if (target == 1 && classIds.isEmpty()) return fail(0, "대상 반을 선택해 주세요.");
        if (target == 2 && students.isEmpty()) return fail(0, "대상 학생을 선택해 주세요.");
        if (target < 0 || target > 2) return fail(0, "대상 구분이 올바르지 않습니다.");
        String title = req.str("cmt_title");
        if (title.isEmpty()) return fail(0, "제목을 입력해 주세요.");
        Store.Post p = old != null ? old : new Store.Post();
        List<Store.Attachment> attachments = readAttachments(req, old);
        p.type = type;
        p.targetType = target;
        p.classIds = target == 1 ? classIds : new ArrayList<>();
        p.students = target == 2 ? students : new ArrayList<>();
        p.title = title;
        p.contents = req.params.getOrDefault("cmt_contents", "");
        p.attachments = attachments;
        p.homework.keySet().retainAll(store.targetStudents(p));
        if (old != null) return ok("returnMessage", "수정되었습니다.", "cmt_communityID", p.id);
        p.id = store.newId();
        p.writer = me.userNumber;
        p.at = LocalDateTime.now();
        store.posts.put(p.id, p);
        String label = type == 1 ? "앨범" : type == 4 ? "알림장" : "과제";
        for (Store.Member m : store.concernedMembers(p)) store.addAlarm(m, type, "[" + label + "] " + title, p.id, 0);
        return ok("returnMessage", "등록되었습니다.", "cmt_communityID", p.id);
    }

    /** attachLinkN, imgFileN/imgUrlN (photos), attachFileN/attachUrlN (files); ...UrlN keep an existing one. */
    private List<Store.Attachment> readAttachments(Request req, Store.Post old) {
        List<Store.Attachment> out = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            String link = req.str("attachLink" + i);
            if (!link.isEmpty()) out.add(store.attachment(1, link, link, 0));
        }
        String[][] kinds = {{"imgFile", "imgUrl", "imgFileSize", "3"}, {"attachFile", "attachUrl", "attachFileSize", "2"}};
        for (String[] k : kinds) {
            for (int i = 1; i <= 10; i++) {
                String path = req.str(k[0] + i).isEmpty() ? req.str(k[1] + i) : req.str(k[0] + i);
                if (path.isEmpty()) continue;
                Store.Attachment prev = old == null ? null
                        : old.attachments.stream().filter(a -> a.info.equals(path)).findFirst().orElse(null);
                Store.StoredFile f = store.files.get(path);
                long size = f != null ? f.data.length : prev != null ? prev.size : Math.max(0, req.num(k[2] + i, 0));
                String name = f != null ? f.name : prev != null ? prev.name : Store.baseName(path);
                out.add(store.attachment(Integer.parseInt(k[3]), path, name, size));
            }
        }
        return out;
    }

    private JsonObject notifyUnread(Request req, Store.Post p) {
        int sent = 0;
        String label = req.num("isAddDefaultString", 1) == 1 ? " 글을 확인해 주세요." : "";
        for (Store.Member m : store.concernedMembers(p)) {
            if (!p.reads.containsKey(m.userNumber)) {
                store.addAlarm(m, p.type, "[미확인] " + p.title + label, p.id, 0);
                sent++;
            }
        }
        return ok("returnMessage", sent == 0 ? "알림을 받을 미확인 회원이 없습니다." : sent + "명에게 알림을 보냈습니다.", "sendCount", sent);
    }

    private JsonObject resend(Request req, Store.Post p) {
        String message = req.str("message");
        List<Store.Member> to = store.concernedMembers(p);
        for (Store.Member m : to) store.addAlarm(m, p.type, message.isEmpty() ? p.title : message, p.id, 0);
        return ok("returnMessage", "알림이 전달되었습니다.", "sendCount", to.size());
    }

    // ---- homework ----

    /** "done/notDone/unchecked" counts over the target students. */
    private String hwInfo(Store.Post p) {
        List<Integer> students = store.targetStudents(p);
        long yes = students.stream().filter(st -> "Y".equals(p.homework.get(st))).count();
        long no = students.stream().filter(st -> "N".equals(p.homework.get(st))).count();
        return yes + "/" + no + "/" + (students.size() - yes - no);
    }

    private JsonArray homeworkClasses(Store.Post p) {
        JsonArray rows = new JsonArray();
        store.targetStudents(p).stream().map(st -> store.students.get(st).classId).distinct().sorted().forEach(c ->
                rows.add(obj("c_classID", c, "c_className", store.className(c))));
        return rows;
    }

    private JsonArray homeworkStudents(Store.Post p, int classId) {
        JsonArray rows = new JsonArray();
        for (int number : store.targetStudents(p)) {
            Store.Student st = store.students.get(number);
            if (st.classId != classId) continue;
            rows.add(obj("u_userNumber", st.number, "stName", st.name, "c_classID", st.classId,
                    "c_className", store.className(st.classId), "finishYN", p.homework.getOrDefault(st.number, "")));
        }
        return rows;
    }

    /** checkType Y (done), N (not done) or "" (back to unchecked) for the listed students. */
    private JsonObject homeworkCheck(Request req, Store.Post p) {
        String check = req.str("checkType").toUpperCase();
        if (!check.isEmpty() && !check.equals("Y") && !check.equals("N")) return fail(0, "검사 구분이 올바르지 않습니다.");
        List<Integer> targets = store.targetStudents(p);
        for (int st : req.ids("stUserNumberList")) {
            if (!targets.contains(st)) continue;
            if (check.isEmpty()) p.homework.remove(st);
            else p.homework.put(st, check);
        }
        return ok("entity", homeworkStudents(p, req.num("c_classID", 0)), "hwInfo", hwInfo(p));
    }
}
