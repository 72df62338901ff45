/*
 * Stand-in replacement for the app's backend servers, for running and testing the app here.
 * FileStore: the file host's calls. Multipart upload (/proc/t3file_upload.asp, parsed here),
 * batch delete (/proc/t3file_batch_delete.asp) and the solid-colour PNGs made for seed images.
 * Files are kept in memory in Store.files under their served path.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static stubserver.Reply.obj;

final class FileStore {

    private FileStore() {
    }

    /** One part of a multipart body. */
    static final class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    /**
     * Upload reply as MultiPartUploader's callers read it: file_count, imgfileN / attachfileN /
     * st_mus_imgUrl {filename (served path), filesize (bytes), orgname}, message, returnCode.
     * file_count is at least the highest N of the parts: callers read imgfileN / attachfileN for N up to it.
     */
    static JsonObject upload(Store store, Request req) {
        List<Part> parts = parseMultipart(req.contentType, req.body);
        Map<String, String> fields = new LinkedHashMap<>();
        List<Part> uploads = new ArrayList<>();
        for (Part p : parts) {
            if (p.fileName == null) {
                fields.put(p.name.toLowerCase(), new String(p.data, StandardCharsets.UTF_8));
            } else if (p.data.length > 0) {
                uploads.add(p);
            }
        }
        if (uploads.isEmpty()) {
            return obj("returnCode", -1, "returnMessage", "업로드할 파일이 없습니다.", "message", "error: no file", "file_count", 0);
        }
        String code = fields.getOrDefault("s_schoolcode", "").replaceAll("[^A-Za-z0-9]", "");
        String folder = fields.getOrDefault("file_type", "attach").replaceAll("[^A-Za-z0-9]", "");
        int count = uploads.size();
        for (Part p : uploads) {
            String n = p.name.replaceAll("^\\D*", "");
            if (n.matches("\\d{1,3}")) count = Math.max(count, Integer.parseInt(n));
        }
        JsonObject reply = obj("returnCode", 1, "returnMessage", "", "message", "success", "file_count", count);
        for (Part p : uploads) {
            boolean image = p.name.toLowerCase().startsWith("img") || p.contentType.startsWith("image/");
            String dir = "/upload/" + (code.isEmpty() ? "common" : code) + "/" + (image ? "app" : folder.isEmpty() ? "attach" : folder);
            String path = dir + "/" + store.newId() + "_" + safeName(p.fileName);
            store.putFile(path, p.data, p.contentType.isEmpty() ? guessType(path) : p.contentType);
            store.files.get(path).name = p.fileName;
            reply.add(p.name, obj("filename", path, "filesize", String.valueOf(p.data.length), "orgname", p.fileName));
        }
        return reply;
    }

    /** Removes the named files (paths or full URLs); answers how many were there. */
    static JsonObject batchDelete(Store store, Request req) {
        int removed = 0;
        for (String name : req.all("dfilename")) {
            String path = name.startsWith("http") ? URI.create(name).getPath() : name;
            if (path.startsWith("/upload/") && store.files.remove(path) != null) removed++;
        }
        return obj("returnCode", 1, "returnMessage", "", "deleteCount", removed);
    }

    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            Part part = readPart(body, start, end);
            if (part != null) parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static Part readPart(byte[] body, int start, int end) {
        int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int gap = 4;
        if (headEnd < 0 || headEnd > end) {
            headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            gap = 2;
        }
        if (headEnd < 0 || headEnd > end) return null;
        Part p = new Part();
        p.contentType = "";
        String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
        for (String line : head.split("\r?\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                p.name = attribute(line, "name");
                p.fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                p.contentType = line.substring(13).trim();
            }
        }
        if (p.name == null) return null;
        int dataStart = headEnd + gap;
        p.data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, p.data, 0, p.data.length);
        return p;
    }

    /** A quoted attribute of a Content-Disposition line; MultiPartUploader writes ';filename=' with no space. */
    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            String t = piece.trim();
            if (t.toLowerCase().startsWith(key + "=")) {
                return t.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String safeName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String safe = base.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isEmpty() ? "file" : safe;
    }

    static String guessType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".txt")) return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    /** A small solid-colour PNG, e.g. for "#7FB3D5". */
    static byte[] solidPng(String color) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
