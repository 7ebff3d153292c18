// Stand-in for the app's server: the patients' organizations (circles) and their topics, as
// OrganizationsActivity, OrganizationDetailActivity and OrganizationRelatedTemplateActivity read
// them: joined and recommended circles, join and quit, a circle's topics, the patient's own topics,
// the topics they commented on, and the comments others left on their topics. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class OrganizationEndpoints {

    static void register() {
        StandInServer.get("patients/%d/organizations/joined/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            JsonArray objects = new JsonArray();
            for (JsonObject o : store.table("organizations")) {
                if (member(store, Store.num(o, "pk"), patientPk) != null) {
                    objects.add(organization(store, o, patientPk));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // The circles the patient has not joined, page_num of page_size.
        StandInServer.get("patients/%d/organizations/recommended/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            List<JsonObject> others = new ArrayList<>();
            for (JsonObject o : store.table("organizations")) {
                if (member(store, Store.num(o, "pk"), patientPk) == null) {
                    others.add(organization(store, o, patientPk));
                }
            }
            return page(others, req, "page_num");
        });

        StandInServer.get("organizations/%d/", (req, store) ->
                organization(store, organization(store, req.group(0)), DoctorEndpoints.number(req, "patient_pk")));

        StandInServer.post("organizations/%d/join/", (req, store) -> {
            JsonObject organization = organization(store, req.group(0));
            long patientPk = Store.num(PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk")), "pk");
            if (member(store, Store.num(organization, "pk"), patientPk) == null) {
                JsonObject row = new JsonObject();
                row.addProperty("organization_pk", Store.num(organization, "pk"));
                row.addProperty("patient_pk", patientPk);
                row.addProperty("is_blocked", false);
                store.insert("organization_members", row);
            }
            return new JsonObject();
        });

        StandInServer.post("organizations/%d/quit/", (req, store) -> {
            JsonObject organization = organization(store, req.group(0));
            store.table("organization_members").remove(member(store, Store.num(organization, "pk"), DoctorEndpoints.number(req, "patient_pk")));
            return new JsonObject();
        });

        // The circle's topics, the latest updated first, page_num of page_size.
        StandInServer.get("organizations/%d/topics/", (req, store) -> {
            long organizationPk = Store.num(organization(store, req.group(0)), "pk");
            List<JsonObject> topics = new ArrayList<>();
            for (JsonObject t : store.filter("topics", "organization_pk", organizationPk)) {
                topics.add(topic(store, t));
            }
            topics.sort(Comparator.comparingLong((JsonObject t) -> Store.num(t, "update_ts")).reversed());
            return page(topics, req, "page_num");
        });

        // The patient's own topics, and those the patient commented on: newest first, before_pk.
        StandInServer.get("patients/%d/topics/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            List<JsonObject> topics = new ArrayList<>();
            for (JsonObject t : store.filter("topics", "author_pk", patientPk)) {
                topics.add(topic(store, t));
            }
            return before(topics, req);
        });
        StandInServer.get("patients/%d/topics/related/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            List<JsonObject> topics = new ArrayList<>();
            for (JsonObject t : store.table("topics")) {
                for (JsonObject c : store.filter("topic_comments", "topic_pk", Store.num(t, "pk"))) {
                    if (Store.num(c, "author_pk") == patientPk) {
                        topics.add(topic(store, t));
                        break;
                    }
                }
            }
            return before(topics, req);
        });

        // The comments that others left on the patient's topics, as TopicMessage reads them;
        // is_unread until the app acknowledges it.
        StandInServer.get("patients/%d/topics/reminder/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            List<JsonObject> reminders = new ArrayList<>();
            for (JsonObject t : store.filter("topics", "author_pk", patientPk)) {
                for (JsonObject c : store.filter("topic_comments", "topic_pk", Store.num(t, "pk"))) {
                    if (Store.num(c, "author_pk") != patientPk) {
                        JsonObject o = new JsonObject();
                        o.addProperty("pk", Store.num(c, "pk"));
                        o.addProperty("topic_pk", Store.num(t, "pk"));
                        o.addProperty("topic_name", Store.str(t, "title"));
                        o.addProperty("comment_pk", Store.num(c, "pk"));
                        o.addProperty("comment_content", Store.str(c, "content"));
                        o.addProperty("comment_ts", Store.num(c, "ts"));
                        o.addProperty("creator_pk", Store.num(c, "author_pk"));
                        o.addProperty("creator_name", Store.str(c, "author_name"));
                        o.addProperty("creator_header_pic", "");
                        o.addProperty("is_unread", !c.has("read"));
                        o.addProperty("is_comment_deleted", c.has("is_deleted") && c.get("is_deleted").getAsBoolean());
                        reminders.add(o);
                    }
                }
            }
            return before(reminders, req);
        });
        StandInServer.post("organizations/topics/reminder/%d/ack/", (req, store) -> {
            JsonObject comment = store.row("topic_comments", req.group(0), "");
            comment.addProperty("read", true);
            return new JsonObject();
        });
    }

    static JsonObject organization(Store store, long pk) {
        return store.row("organizations", pk, "圈子不存在");
    }

    /** The patient's membership of the circle; null when the patient has not joined it. */
    static JsonObject member(Store store, long organizationPk, long patientPk) {
        for (JsonObject m : store.filter("organization_members", "organization_pk", organizationPk)) {
            if (Store.num(m, "patient_pk") == patientPk) {
                return m;
            }
        }
        return null;
    }

    /** The circle as Organization reads it, for the patient. */
    private static JsonObject organization(Store store, JsonObject o, long patientPk) {
        long pk = Store.num(o, "pk");
        JsonObject member = member(store, Store.num(o, "pk"), patientPk);
        JsonObject answer = new JsonObject();
        answer.addProperty("pk", pk);
        answer.addProperty("name", Store.str(o, "name"));
        answer.addProperty("pic_url", Store.str(o, "pic_url"));
        answer.addProperty("desc", Store.str(o, "desc"));
        answer.addProperty("member_num", store.filter("organization_members", "organization_pk", pk).size());
        answer.addProperty("post_num", store.filter("topics", "organization_pk", pk).size());
        answer.addProperty("is_joined", member != null);
        answer.addProperty("is_blocked", member != null && member.get("is_blocked").getAsBoolean());
        return answer;
    }

    /** A topic as Topic reads it: its circle, comment count and the time of its last comment. */
    private static JsonObject topic(Store store, JsonObject t) {
        JsonObject organization = store.find("organizations", Store.num(t, "organization_pk"));
        List<JsonObject> comments = store.filter("topic_comments", "topic_pk", Store.num(t, "pk"));
        long updated = Store.num(t, "create_ts");
        for (JsonObject c : comments) {
            updated = Math.max(updated, Store.num(c, "ts"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(t, "pk"));
        o.addProperty("organization_pk", Store.num(t, "organization_pk"));
        o.addProperty("organization_name", organization == null ? "" : Store.str(organization, "name"));
        o.addProperty("organization_pic_url", organization == null ? "" : Store.str(organization, "pic_url"));
        o.addProperty("title", Store.str(t, "title"));
        o.addProperty("comment_num", comments.size());
        o.addProperty("update_ts", updated);
        return o;
    }

    /** One page of rows (page number from 1), with meta.page_num and meta.has_next_page. */
    private static JsonObject page(List<JsonObject> rows, Request req, String pageParam) {
        int pageNum = (int) Math.max(1, DoctorEndpoints.number(req, pageParam));
        int pageSize = (int) Math.max(1, req.has("page_size") ? DoctorEndpoints.number(req, "page_size") : 10);
        JsonArray objects = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(rows.size(), pageNum * pageSize); i++) {
            objects.add(rows.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("page_num", pageNum);
        meta.addProperty("has_next_page", pageNum * pageSize < rows.size());
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("objects", objects);
        return answer;
    }

    /**
     * The rows with a pk under before_pk (0: from the newest), newest first, page_size of them;
     * meta.before_pk the last one's pk, for the next page.
     */
    private static JsonObject before(List<JsonObject> rows, Request req) {
        long beforePk = DoctorEndpoints.number(req, "before_pk");
        int pageSize = (int) Math.max(1, req.has("page_size") ? DoctorEndpoints.number(req, "page_size") : 20);
        rows.sort(Comparator.comparingLong((JsonObject r) -> Store.num(r, "pk")).reversed());
        JsonArray objects = new JsonArray();
        long last = 0;
        boolean more = false;
        for (JsonObject r : rows) {
            if (beforePk == 0 || Store.num(r, "pk") < beforePk) {
                if (objects.size() == pageSize) {
                    more = true;
                    break;
                }
                objects.add(r);
                last = Store.num(r, "pk");
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("before_pk", last);
        meta.addProperty("has_next_page", more);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("objects", objects);
        return answer;
    }

    private OrganizationEndpoints() {
    }
}
