// Stand-in for the app's server: the patients' forum topics in organizations ("circles"): hot
// topics, a topic with its comments, a new comment, a new topic and its pictures. Not the real
// server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum's tables, which the circles' endpoints share: "organizations" {pk, name, pic_url},
 * "organization_members" {organization_pk, patient_pk}, "topics" {pk, organization_pk, author_pk,
 * author_name, title, content (text with "![图片](url)" pictures), create_ts}, "topic_comments"
 * {pk, topic_pk, author_pk, author_name, content, quote_pk, ts, read}. A topic was last active at
 * its newest comment. A comment by someone else on a patient's topic reminds that patient until
 * it is read.
 */
final class TopicEndpoints {

    static void register() {
        // MutualHelpFragment.getPatientRecommendPosts: page page_num of page_size topics, the
        // latest active first; meta: page_num, has_next_page, update_ts, unread_reminder_num,
        // is_organization_topic_empty (none in the patient's organizations).
        StandInServer.get("patients/%d/topics/hot/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            int page = (int) Math.max(1, DoctorEndpoints.number(req, "page_num"));
            int size = (int) (req.has("page_size") ? DoctorEndpoints.number(req, "page_size") : 10);
            List<JsonObject> topics = new ArrayList<>(store.table("topics"));
            topics.sort((a, b) -> Long.compare(updateTs(store, b), updateTs(store, a)));
            boolean organizationEmpty = true;
            for (JsonObject t : topics) {
                organizationEmpty &= OrganizationEndpoints.member(store, Store.num(t, "organization_pk"), patientPk) == null;
            }
            JsonArray objects = new JsonArray();
            for (JsonObject t : topics.subList(Math.min((page - 1) * size, topics.size()), Math.min(page * size, topics.size()))) {
                JsonObject o = new JsonObject();
                JsonObject organization = OrganizationEndpoints.organization(store, Store.num(t, "organization_pk"));
                o.addProperty("pk", Store.num(t, "pk"));
                o.addProperty("organization_name", Store.str(organization, "name"));
                o.addProperty("organization_pic_url", Store.str(organization, "pic_url"));
                o.addProperty("title", Store.str(t, "title"));
                o.addProperty("comment_num", store.filter("topic_comments", "topic_pk", Store.num(t, "pk")).size());
                o.addProperty("update_ts", updateTs(store, t));
                objects.add(o);
            }
            int unread = 0;
            for (JsonObject t : store.filter("topics", "author_pk", patientPk)) {
                for (JsonObject c : store.filter("topic_comments", "topic_pk", Store.num(t, "pk"))) {
                    unread += Store.num(c, "author_pk") != patientPk && !c.has("read") ? 1 : 0;
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("page_num", page);
            meta.addProperty("has_next_page", page * size < topics.size());
            meta.addProperty("update_ts", Store.nowTs());
            meta.addProperty("unread_reminder_num", unread);
            meta.addProperty("is_organization_topic_empty", organizationEmpty);
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            answer.add("meta", meta);
            return answer;
        });

        // TopicDetailActivity.getPatientTopicDetail: the topic, is_joined for patient_pk.
        StandInServer.get("organizations/topics/%d/", (req, store) -> {
            JsonObject t = topic(store, req.group(0));
            JsonObject organization = OrganizationEndpoints.organization(store, Store.num(t, "organization_pk"));
            JsonObject o = new JsonObject();
            o.addProperty("pk", Store.num(t, "pk"));
            o.addProperty("organization_pk", Store.num(organization, "pk"));
            o.addProperty("organization_name", Store.str(organization, "name"));
            o.addProperty("author_pk", Store.num(t, "author_pk"));
            JsonObject author = store.find("patients", Store.num(t, "author_pk"));
            o.addProperty("author_name", t.has("author_name") ? Store.str(t, "author_name") : author == null ? "" : Store.str(author, "name"));
            o.addProperty("author_header_pic_url", author == null ? "" : Store.str(author, "pic_url"));
            o.addProperty("title", Store.str(t, "title"));
            o.addProperty("content", Store.str(t, "content"));
            o.addProperty("comment_num", store.filter("topic_comments", "topic_pk", Store.num(t, "pk")).size());
            o.addProperty("create_ts", Store.num(t, "create_ts"));
            o.addProperty("update_ts", updateTs(store, t));
            o.addProperty("is_joined", OrganizationEndpoints.member(store, Store.num(organization, "pk"), DoctorEndpoints.number(req, "patient_pk")) != null);
            o.addProperty("share_url", StandInServer.BASE_URL + "wap/organizations/topics/" + Store.num(t, "pk") + "/");
            o.addProperty("share_pic_url", "");
            return o;
        });

        // TopicDetailActivity.getPatientTopicComments: the comments, oldest first, each with the
        // comment it quotes; meta.result_amount.
        StandInServer.get("organizations/topics/%d/comments/", (req, store) -> {
            List<JsonObject> comments = store.filter("topic_comments", "topic_pk", Store.num(topic(store, req.group(0)), "pk"));
            JsonArray objects = new JsonArray();
            for (JsonObject c : comments) {
                JsonObject o = commentJson(store, c);
                JsonObject quote = store.find("topic_comments", Store.num(c, "quote_pk"));
                if (quote != null) {
                    o.add("quote", commentJson(store, quote));
                }
                objects.add(o);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("result_amount", comments.size());
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            answer.add("meta", meta);
            return answer;
        });

        // TopicDetailActivity.postPatientAddTopicComment: creator_pk comments content, quoting
        // quote_pk when sent.
        StandInServer.post("organizations/topics/%d/comments/add/", (req, store) -> {
            JsonObject t = topic(store, req.group(0));
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "creator_pk"));
            if (req.param("content").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank content", "评论内容不能为空");
            }
            long quotePk = DoctorEndpoints.number(req, "quote_pk");
            JsonObject quote = store.find("topic_comments", quotePk);
            if (quotePk != 0 && (quote == null || Store.num(quote, "topic_pk") != Store.num(t, "pk"))) {
                throw new StandInServer.Failure(404, "no comment " + quotePk + " on topic " + Store.num(t, "pk"), "该评论已被删除");
            }
            JsonObject c = new JsonObject();
            c.addProperty("topic_pk", Store.num(t, "pk"));
            c.addProperty("author_pk", Store.num(patient, "pk"));
            c.addProperty("author_name", Store.str(patient, "name"));
            c.addProperty("content", req.param("content"));
            c.addProperty("quote_pk", quotePk);
            c.addProperty("ts", Store.nowTs());
            store.insert("topic_comments", c);
            return commentJson(store, c);
        });

        // EditTopicActivity.postUploadPatientTopicPics: keeps the picture, answers its url.
        StandInServer.post("patients/%d/topics/upload_pic/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            if (req.files.isEmpty()) {
                throw new StandInServer.Failure(400, "no picture", "请选择图片");
            }
            String path = Store.MEDIA + "topics/" + patientPk + "/pic_" + System.nanoTime() + ".jpg";
            store.media.put(path, req.files.values().iterator().next());
            JsonObject answer = new JsonObject();
            answer.addProperty("url", StandInServer.BASE_URL + path);
            return answer;
        });

        // EditTopicActivity.postCreatePatientTopic: a new topic of the patient in organization_pk.
        StandInServer.post("patients/%d/topics/create/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject organization = OrganizationEndpoints.organization(store, DoctorEndpoints.number(req, "organization_pk"));
            if (req.param("title").trim().isEmpty() || req.param("content").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank title or content", "标题和内容不能为空");
            }
            JsonObject t = new JsonObject();
            t.addProperty("organization_pk", Store.num(organization, "pk"));
            t.addProperty("author_pk", Store.num(patient, "pk"));
            t.addProperty("author_name", Store.str(patient, "name"));
            t.addProperty("title", req.param("title").trim());
            t.addProperty("content", req.param("content"));
            t.addProperty("create_ts", Store.nowTs());
            store.insert("topics", t);
            JsonObject answer = new JsonObject();
            answer.addProperty("pk", Store.num(t, "pk"));
            return answer;
        });
    }

    private static JsonObject commentJson(Store store, JsonObject c) {
        JsonObject author = store.find("patients", Store.num(c, "author_pk"));
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(c, "pk"));
        o.addProperty("creator_pk", Store.num(c, "author_pk"));
        o.addProperty("creator_name", Store.str(c, "author_name"));
        o.addProperty("creator_header_pic_url", author == null ? "" : Store.str(author, "pic_url"));
        o.addProperty("content", Store.str(c, "content"));
        o.addProperty("create_ts", Store.num(c, "ts"));
        return o;
    }

    /** The time of the topic's newest comment, else its creation. */
    private static long updateTs(Store store, JsonObject t) {
        long ts = Store.num(t, "create_ts");
        for (JsonObject c : store.filter("topic_comments", "topic_pk", Store.num(t, "pk"))) {
            ts = Math.max(ts, Store.num(c, "ts"));
        }
        return ts;
    }

    private static JsonObject topic(Store store, long pk) {
        return store.row("topics", pk, "该话题不存在");
    }

    private TopicEndpoints() {
    }
}
