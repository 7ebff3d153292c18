// Stand-in for the app's server: finding doctors (search options, the doctor search with its
// filters and pages, hot keywords), a doctor's page (detail, reviews, alike doctors) and following.
// Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DoctorEndpoints {
    /** The first entries of the option lists, as the app's strings all_district, all_hospital, all_department. */
    static final String ALL_AREAS = "全部区域", ALL_HOSPITALS = "全部医院", ALL_DEPARTMENTS = "全部科室";
    /** The whole-country text the app shows (and sends as province) when no city is chosen. */
    static final String WHOLE_COUNTRY = "全国";
    private static final List<String> TITLES = Arrays.asList("住院医师", "主治医师", "副主任医师", "主任医师");

    static void register() {
        // SearchDoctorFragment/SearchDoctorResultActivity.getSearchAreas: the districts of the
        // province, after "all districts" (pk 0); meta.province echoes the province asked for.
        StandInServer.get("search/options/areas/", (req, store) -> {
            JsonArray objects = new JsonArray();
            objects.add(area(0, ALL_AREAS));
            JsonObject region = store.findBy("regions", "name", req.param("province"));
            if (region != null) {
                for (JsonObject a : store.filter("areas", "region_pk", Store.num(region, "pk"))) {
                    objects.add(area(Store.num(a, "pk"), Store.str(a, "name")));
                }
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("province", req.param("province"));
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", objects);
            return answer;
        });

        // getSearchHospitals: SearchHospital reads name, spell, is_hot; area_pk 0 is the whole province.
        StandInServer.get("search/options/hospitals/", (req, store) -> {
            long areaPk = number(req, "area_pk");
            JsonArray objects = new JsonArray();
            JsonObject all = new JsonObject();
            all.addProperty("name", ALL_HOSPITALS);
            objects.add(all);
            for (JsonObject h : store.table("hospitals")) {
                if (inProvince(store, h, req.param("province")) && (areaPk == 0 || Store.num(h, "area_pk") == areaPk)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", Store.str(h, "name"));
                    o.addProperty("spell", Store.str(h, "spell"));
                    o.addProperty("is_hot", h.has("is_hot") && h.get("is_hot").getAsBoolean());
                    objects.add(o);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // getSearchSpecialties: plain names, "all departments" first.
        StandInServer.get("search/options/specialties/", (req, store) -> {
            Set<String> names = new LinkedHashSet<>();
            names.add(ALL_DEPARTMENTS);
            for (JsonObject d : store.table("departments")) {
                names.add(Store.str(d, "name"));
            }
            JsonArray objects = new JsonArray();
            for (String name : names) {
                objects.add(name);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // SearchDoctorFragment/SearchDoctorResultActivity.getSearchDoctors: the doctors that pass
        // every filter sent, in the order sequence_by asks for, one page of page_size. With a
        // keyword and no doctor in the province, the keyword's doctors elsewhere follow, the
        // first flagged is_other_area_first. A keyword is kept as search history.
        StandInServer.get("search/doctors/v2/", (req, store) -> {
            String keyword = req.param("keyword").trim();
            String keywordType = req.param("keyword_type");
            List<JsonObject> found = new ArrayList<>();
            List<JsonObject> elsewhere = new ArrayList<>();
            for (JsonObject d : store.table("doctors")) {
                if (!matchesKeyword(store, d, keyword, keywordType) || !hasService(d, req.param("service_code"))) {
                    continue;
                }
                JsonObject h = hospital(store, d);
                boolean place = inProvince(store, h, req.param("province"))
                        && (req.param("area").isEmpty() || req.param("area").equals(areaName(store, h)))
                        && (req.param("hospital").isEmpty() || req.param("hospital").equals(Store.str(h, "name")));
                boolean specialty = req.param("specialty").isEmpty() || req.param("specialty").equals(Store.str(department(store, d), "name"));
                if (place && specialty) {
                    found.add(d);
                } else if (specialty && !keyword.isEmpty()) {
                    elsewhere.add(d);
                }
            }
            sort(store, found, req.param("sequence_by"));
            List<JsonObject> all = new ArrayList<>(found);
            if (found.isEmpty()) {
                all.addAll(elsewhere);
            }
            if (!keyword.isEmpty()) {
                JsonObject row = new JsonObject();
                row.addProperty("keyword", keyword);
                row.addProperty("keyword_type", keywordType);
                row.addProperty("patient_pk", number(req, "patient_pk"));
                row.addProperty("ts", Store.nowTs());
                store.insert("keyword_history", row);
            }
            int pageNum = (int) Math.max(1, number(req, "page_num"));
            int pageSize = (int) Math.max(1, req.has("page_size") ? number(req, "page_size") : 20);
            JsonArray objects = new JsonArray();
            for (int i = (pageNum - 1) * pageSize; i < Math.min(all.size(), pageNum * pageSize); i++) {
                JsonObject o = searchedDoctor(store, all.get(i));
                o.addProperty("is_other_area_first", found.isEmpty() && i == 0);
                objects.add(o);
            }
            Set<String> specialties = new LinkedHashSet<>();
            specialties.add(ALL_DEPARTMENTS);
            for (JsonObject d : all) {
                specialties.add(Store.str(department(store, d), "name"));
            }
            JsonArray specialtyArray = new JsonArray();
            for (String s : specialties) {
                specialtyArray.add(s);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("has_result", !found.isEmpty());
            meta.addProperty("has_next_page", pageNum * pageSize < all.size());
            meta.addProperty("page_num", pageNum);
            meta.add("specialties", specialtyArray);
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", objects);
            return answer;
        });

        // SearchDoctorInKeywordActivity.getSearchHot: the keywords searched most, with their type.
        StandInServer.get("keyword_history/hot_keywords/", (req, store) -> {
            Map<String, JsonObject> words = new LinkedHashMap<>();
            Map<String, Integer> counts = new HashMap<>();
            for (JsonObject k : store.table("keyword_history")) {
                String key = Store.str(k, "keyword");
                JsonObject o = new JsonObject();
                o.addProperty("keyword", key);
                o.addProperty("keyword_type", Store.str(k, "keyword_type"));
                words.put(key, o);
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            }
            List<String> keys = new ArrayList<>(words.keySet());
            keys.sort((a, b) -> counts.get(b) - counts.get(a));
            JsonArray objects = new JsonArray();
            for (String key : keys) {
                objects.add(words.get(key));
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DoctorDetailModel.getDoctorDetail and the message screens: "doctor" as greenDao Doctor reads it.
        // A patient's look at the page counts as one browse (num_of_browse).
        StandInServer.get("doctorsforpatient/%d/", (req, store) -> {
            JsonObject doctor = doctor(store, req.group(0));
            if (number(req, "patient_pk") != 0) {
                doctor.addProperty("num_of_browse", Store.num(doctor, "num_of_browse") + 1);
            }
            JsonObject answer = new JsonObject();
            answer.add("doctor", doctorJson(store, doctor, number(req, "patient_pk")));
            return answer;
        });

        // DoctorDetailModel.getDoctorRate, DoctorRateFragment: the averages (rating_agg when
        // need_agg) and the latest page_size reviews before before_ts (if sent), as Rate reads them.
        StandInServer.get("doctors/%d/reviews/v2/", (req, store) -> {
            List<JsonObject> reviews = store.filter("reviews", "doctor_pk", Store.num(doctor(store, req.group(0)), "pk"));
            reviews.sort(Comparator.comparingLong((JsonObject r) -> Store.num(r, "ts")).reversed());
            int pageSize = (int) (req.has("page_size") ? number(req, "page_size") : 20);
            long before = number(req, "before_ts");
            JsonArray list = new JsonArray();
            for (JsonObject r : reviews) {
                if (list.size() == pageSize || before != 0 && Store.num(r, "ts") >= before) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("pk", Store.num(r, "pk"));
                o.addProperty("reviewer_name", Store.str(r, "reviewer_name"));
                o.addProperty("avg_rating", Math.round(average(r) * 10) / 10.0);
                o.addProperty("review_text", Store.str(r, "review_text"));
                o.addProperty("ts", Store.num(r, "ts"));
                list.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.add("review_list", list);
            if ("true".equals(req.param("need_agg"))) {
                JsonObject agg = new JsonObject();
                agg.addProperty("reviewer_count", reviews.size());
                agg.addProperty("total_avg_rating", mean(reviews, null));
                agg.addProperty("speed_avg_rating", mean(reviews, "speed_rating"));
                agg.addProperty("attitude_avg_rating", mean(reviews, "attitude_rating"));
                agg.addProperty("value_avg_rating", mean(reviews, "value_rating"));
                answer.add("rating_agg", agg);
            }
            return answer;
        });

        // DoctorDetailModel.getRecommendDoctors: other doctors of the same department category.
        StandInServer.get("alikedoctors/%d/", (req, store) -> {
            JsonObject doctor = doctor(store, req.group(0));
            String category = Store.str(department(store, doctor), "category");
            JsonArray list = new JsonArray();
            for (JsonObject d : store.table("doctors")) {
                if (d != doctor && category.equals(Store.str(department(store, d), "category"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("doctor_id", Store.num(d, "pk"));
                    o.addProperty("doctor_name", Store.str(d, "doctor_name"));
                    o.addProperty("doctor_pic_url", Store.str(d, "doctor_pic_url"));
                    o.addProperty("title_med", Store.str(d, "title"));
                    o.addProperty("rating", Store.str(d, "rating"));
                    list.add(o);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("alikedoctor", list);
            return answer;
        });

        // FollowersIOAgent: the doctors the patient began to follow after "afterts", and now_ts.
        StandInServer.get("patients/%d/followings/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            long after = req.param("afterts").matches("\\d+") ? Long.parseLong(req.param("afterts")) : 0;
            JsonArray list = new JsonArray();
            for (JsonObject f : store.filter("followings", "patient_pk", patientPk)) {
                if (Store.num(f, "ts") > after) {
                    list.add(doctorJson(store, doctor(store, Store.num(f, "doctor_pk")), patientPk));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("following_list", list);
            answer.addProperty("now_ts", Store.nowTs());
            return answer;
        });

        // DoctorDetailModel.postAddFollower / postCancelFollowDoctor.
        StandInServer.post("doctors/%s/followers/add/", (req, store) -> {
            long doctorPk = Store.num(doctor(store, req.group(0)), "pk");
            long patientPk = Store.num(PatientEndpoints.patient(store, number(req, "patient_pk")), "pk");
            if (following(store, patientPk, doctorPk) == null) {
                JsonObject row = new JsonObject();
                row.addProperty("patient_pk", patientPk);
                row.addProperty("doctor_pk", doctorPk);
                row.addProperty("ts", Store.nowTs());
                store.insert("followings", row);
            }
            return new JsonObject();
        });
        StandInServer.post("doctors/%s/followers/delete/", (req, store) -> {
            long doctorPk = Store.num(doctor(store, req.group(0)), "pk");
            store.table("followings").remove(following(store, number(req, "patient_pk"), doctorPk));
            return new JsonObject();
        });

        // SearchDoctorInKeywordActivity.getAutocompleteGroup: the names holding the typed keyword,
        // grouped as doctors, hospitals, departments and diseases of the province's doctors, the
        // keyword marked <em> in highlight_keyword.
        StandInServer.get("autocomplete/group/", (req, store) -> {
            String keyword = req.param("keyword").trim();
            Map<String, Set<String>> groups = new LinkedHashMap<>();
            for (String type : new String[]{"DOC", "HOP", "DEP", "DIS"}) {
                groups.put(type, new LinkedHashSet<>());
            }
            for (JsonObject d : store.table("doctors")) {
                if (inProvince(store, hospital(store, d), req.param("province"))) {
                    groups.get("DOC").add(Store.str(d, "doctor_name"));
                    groups.get("HOP").add(Store.str(hospital(store, d), "name"));
                    groups.get("DEP").add(Store.str(department(store, d), "name"));
                    groups.get("DIS").addAll(Arrays.asList((Store.str(d, "specialty") + "、" + Store.str(d, "feature")).split("、")));
                }
            }
            JsonArray objects = new JsonArray();
            for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
                JsonArray data = new JsonArray();
                for (String word : group.getValue()) {
                    if (!keyword.isEmpty() && word.contains(keyword)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("keyword", word);
                        o.addProperty("highlight_keyword", word.replace(keyword, "<em>" + keyword + "</em>"));
                        data.add(o);
                    }
                }
                if (data.size() > 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("keyword_name", group.getKey());
                    o.add("data", data);
                    objects.add(o);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // SelectAreaActivity and the others that pick a province: the provinces (name, spell) in
        // the order of their spell; meta.hot_location the provinces of hot hospitals,
        // meta.current_location the province of the hospital nearest to lat/lng when they are sent.
        StandInServer.get("provinces/v2/", (req, store) -> {
            List<JsonObject> regions = new ArrayList<>(store.table("regions"));
            regions.sort(Comparator.comparing((JsonObject r) -> Store.str(r, "spell")));
            JsonArray objects = new JsonArray();
            for (JsonObject r : regions) {
                JsonObject o = area(Store.num(r, "pk"), Store.str(r, "name"));
                o.addProperty("spell", Store.str(r, "spell"));
                objects.add(o);
            }
            Set<String> hot = new LinkedHashSet<>();
            String current = "";
            double nearest = Double.MAX_VALUE;
            boolean located = req.param("lat").matches("-?[\\d.]+") && req.param("lng").matches("-?[\\d.]+");
            for (JsonObject h : store.table("hospitals")) {
                JsonObject region = store.find("regions", Store.num(h, "region_pk"));
                if (region == null) {
                    continue;
                }
                if (h.has("is_hot") && h.get("is_hot").getAsBoolean()) {
                    hot.add(Store.str(region, "name"));
                }
                if (located && h.has("lat")) {
                    double dLat = h.get("lat").getAsDouble() - Double.parseDouble(req.param("lat"));
                    double dLng = h.get("lng").getAsDouble() - Double.parseDouble(req.param("lng"));
                    if (dLat * dLat + dLng * dLng < nearest) {
                        nearest = dLat * dLat + dLng * dLng;
                        current = Store.str(region, "name");
                    }
                }
            }
            JsonArray hotArray = new JsonArray();
            for (String name : hot) {
                hotArray.add(name);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("current_location", current);
            meta.add("hot_location", hotArray);
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", objects);
            return answer;
        });

        // ArticleListFragment: the doctor's articles, newest first, ten a page ("page" from 1);
        // each with the address of its page, as Article reads them.
        StandInServer.get("doctors/%d/articles/", (req, store) -> {
            List<JsonObject> articles = store.filter("articles", "doctor_pk", Store.num(doctor(store, req.group(0)), "pk"));
            articles.sort(Comparator.comparingLong((JsonObject a) -> Store.num(a, "ts")).reversed());
            int page = (int) Math.max(1, number(req, "page"));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * 10; i < Math.min(articles.size(), page * 10); i++) {
                JsonObject o = articles.get(i).deepCopy();
                o.addProperty("is_complete", true);
                o.addProperty("article_url", StandInServer.BASE_URL + "wap/articles/" + Store.num(o, "pk") + "/");
                list.add(o);
            }
            JsonObject meta = new JsonObject();
            meta.addProperty("current_page", page);
            meta.addProperty("has_next_page", page * 10 < articles.size());
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("article_list", list);
            return answer;
        });

        // DoctorCardActivity.getDynamicText ("batch"): the texts of the ids in id_list (a JSON
        // array), under dynamic_text by id.
        StandInServer.post("dynamictext/%s/", (req, store) -> {
            JsonObject texts = new JsonObject();
            for (JsonElement id : com.google.gson.JsonParser.parseString(req.param("id_list")).getAsJsonArray()) {
                JsonObject row = store.findBy("dynamic_texts", "id", id.getAsString());
                if (row != null) {
                    texts.addProperty(id.getAsString(), Store.str(row, "text"));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("dynamic_text", texts);
            return answer;
        });

        // DoctorRateEditFragment: the patient's own review of the doctor (404 when none yet);
        // posting the three ratings (10-point) and review_text writes it, once per patient.
        StandInServer.get("doctors/%d/review/patients/%d/", (req, store) -> {
            JsonObject review = review(store, req.group(0), req.group(1));
            if (review == null) {
                throw new StandInServer.Failure(404, "no review", "");
            }
            return review;
        });
        StandInServer.post("doctors/%d/review/patients/%d/", (req, store) -> writeReview(store, req.group(0), req.group(1),
                number(req, "speed_rating"), number(req, "attitude_rating"), number(req, "value_rating"), req.param("review_text")));
        // RateActivity: one rating of 5 (good) or 1 (bad) for all three, and the review text.
        StandInServer.post("doctors/%s/reviews/add/", (req, store) -> {
            long rating = number(req, "rating") * 2;
            return writeReview(store, req.group(0), number(req, "patient_pk"), rating, rating, rating, req.param("review"));
        });

        // The older search screens that only DoctorsFragment leads to (README: screens that
        // nothing opens). AutoCompleteActivity: names holding q; the doctors matching q.
        StandInServer.get("autocomplete/", (req, store) -> {
            Set<String> names = new LinkedHashSet<>();
            for (JsonObject d : store.table("doctors")) {
                for (String name : new String[]{Store.str(d, "doctor_name"), Store.str(hospital(store, d), "name"), Store.str(department(store, d), "name")}) {
                    if (!req.param("q").isEmpty() && name.contains(req.param("q"))) {
                        names.add(name);
                    }
                }
            }
            JsonArray list = new JsonArray();
            names.forEach(list::add);
            JsonObject answer = new JsonObject();
            answer.add("autocompletes", list);
            return answer;
        });
        StandInServer.get("doctors/search/", (req, store) -> doctorList(store, d -> !req.param("q").isEmpty() && matchesKeyword(store, d, req.param("q"), "")));
        // DepartmentDoctorsActivity: the doctors of a hospital's department.
        StandInServer.get("searchdocs/", (req, store) -> doctorList(store, d -> Store.num(d, "hospital_pk") == number(req, "hospital_pk")
                && Store.num(d, "department_pk") == number(req, "department_pk")));
        // SearchHospitalActivity: the provinces; a province's hospitals by the first letter of
        // their spell; a hospital's departments by category, with their doctors' count.
        StandInServer.get("provinces/", (req, store) -> {
            JsonArray regions = new JsonArray();
            for (JsonObject r : store.table("regions")) {
                regions.add(area(Store.num(r, "pk"), Store.str(r, "name")));
            }
            JsonObject answer = new JsonObject();
            answer.add("regions", regions);
            return answer;
        });
        StandInServer.get("hospitalsforpatient/", (req, store) -> {
            JsonObject dict = new JsonObject();
            for (JsonObject h : store.filter("hospitals", "region_pk", number(req, "province"))) {
                String letter = Store.str(h, "spell").isEmpty() ? "#" : Store.str(h, "spell").substring(0, 1).toUpperCase();
                if (!dict.has(letter)) {
                    dict.add(letter, new JsonArray());
                }
                dict.getAsJsonArray(letter).add(area(Store.num(h, "pk"), Store.str(h, "name")));
            }
            JsonObject answer = new JsonObject();
            answer.add("sections", StandInServer.GSON.toJsonTree(new java.util.TreeSet<>(dict.keySet())));
            answer.add("hospitaldict", dict);
            return answer;
        });
        StandInServer.get("hospitals/%s/departmentsincategory/", (req, store) -> {
            JsonObject dict = new JsonObject();
            for (JsonObject d : store.filter("departments", "hospital_pk", req.group(0))) {
                if (!dict.has(Store.str(d, "category"))) {
                    dict.add(Store.str(d, "category"), new JsonArray());
                }
                JsonObject o = area(Store.num(d, "pk"), Store.str(d, "name"));
                o.addProperty("doc_count", store.filter("doctors", "department_pk", Store.num(d, "pk")).size());
                dict.getAsJsonArray(Store.str(d, "category")).add(o);
            }
            JsonObject departments = new JsonObject();
            departments.add("categories", StandInServer.GSON.toJsonTree(dict.keySet()));
            departments.add("departmentdict", dict);
            JsonObject answer = new JsonObject();
            answer.add("departments", departments);
            return answer;
        });
        // SearchDoctorActivity, RecommendDetailActivity: the recommended doctors with their
        // write-up; is_friend when patient_pk follows the doctor.
        StandInServer.get("recommend/", (req, store) -> {
            JsonArray list = new JsonArray();
            for (JsonObject r : store.table("recommends")) {
                list.add(recommend(store, r, number(req, "patient_pk")));
            }
            JsonObject answer = new JsonObject();
            answer.add("recommend_list", list);
            return answer;
        });
        StandInServer.get("recommend/%d/", (req, store) -> {
            JsonObject r = store.row("recommends", req.group(0), "");
            JsonObject answer = new JsonObject();
            answer.add("recommend_detail", recommend(store, r, number(req, "patient_pk")));
            return answer;
        });
        // DoctorsFragment: one followed doctor, as model.Doctor reads it.
        StandInServer.get("doctors/%d/", (req, store) -> {
            JsonObject answer = new JsonObject();
            answer.add("doctor", doctorJson(store, doctor(store, req.group(0)), number(req, "patient_pk")));
            return answer;
        });
        // InviteDoctorDialogFragment: the patient invites the doctor (kept once per patient).
        StandInServer.post("doctors/%s/invitations/add/", (req, store) -> {
            long doctorPk = Store.num(doctor(store, req.group(0)), "pk");
            long patientPk = Store.num(PatientEndpoints.patient(store, number(req, "patient_pk")), "pk");
            for (JsonObject i : store.filter("invitations", "doctor_pk", doctorPk)) {
                if (Store.num(i, "patient_pk") == patientPk) {
                    return new JsonObject();
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("doctor_pk", doctorPk);
            row.addProperty("patient_pk", patientPk);
            row.addProperty("ts", Store.nowTs());
            store.insert("invitations", row);
            return new JsonObject();
        });
    }

    static JsonObject review(Store store, long doctorPk, long patientPk) {
        for (JsonObject r : store.filter("reviews", "doctor_pk", Store.num(doctor(store, doctorPk), "pk"))) {
            if (Store.num(r, "patient_pk") == patientPk) {
                return r;
            }
        }
        return null;
    }

    /** Writes (or rewrites) the patient's review of the doctor; ratings are out of 10. */
    static JsonObject writeReview(Store store, long doctorPk, long patientPk, long speed, long attitude, long value, String text) {
        JsonObject patient = PatientEndpoints.patient(store, patientPk);
        JsonObject review = review(store, doctorPk, patientPk);
        if (review == null) {
            review = new JsonObject();
            review.addProperty("doctor_pk", doctorPk);
            review.addProperty("patient_pk", patientPk);
            String name = Store.str(patient, "name");
            review.addProperty("reviewer_name", name.isEmpty() ? "匿名" : name.substring(0, 1) + "**");
            store.insert("reviews", review);
        }
        review.addProperty("speed_rating", speed);
        review.addProperty("attitude_rating", attitude);
        review.addProperty("value_rating", value);
        review.addProperty("review_text", text);
        review.addProperty("ts", Store.nowTs());
        return review;
    }

    /** doctor_list as SearchDoctorResponse reads it: the doctors that pass the test. */
    private static JsonObject doctorList(Store store, java.util.function.Predicate<JsonObject> test) {
        JsonArray list = new JsonArray();
        for (JsonObject d : store.table("doctors")) {
            if (test.test(d)) {
                JsonObject o = new JsonObject();
                o.addProperty("pk", Store.num(d, "pk"));
                for (String key : new String[]{"doctor_name", "doctor_pic_url", "title", "specialty"}) {
                    o.addProperty(key, Store.str(d, key));
                }
                o.addProperty("hospital", Store.str(hospital(store, d), "name"));
                o.addProperty("department", Store.str(department(store, d), "name"));
                list.add(o);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("doctor_list", list);
        return answer;
    }

    /** A recommendation as Recommend reads it: the doctor's card and the write-up. */
    private static JsonObject recommend(Store store, JsonObject r, long patientPk) {
        JsonObject d = doctor(store, Store.num(r, "doctor_pk"));
        JsonObject doctor = doctorJson(store, d, patientPk);
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(r, "pk"));
        o.addProperty("doctor_pk", Store.num(d, "pk"));
        o.addProperty("name", Store.str(d, "doctor_name"));
        o.addProperty("hospital", Store.str(hospital(store, d), "name"));
        o.addProperty("department", Store.str(department(store, d), "name"));
        o.addProperty("title_med", Store.str(d, "title"));
        o.addProperty("header_pic_url", Store.str(d, "doctor_pic_url"));
        o.addProperty("pic_big", "");
        o.addProperty("detail", Store.str(r, "detail"));
        o.addProperty("is_friend", doctor.get("isfollowing").getAsBoolean());
        o.add("medal_list", doctor.get("medal_list"));
        return o;
    }

    /** A number parameter; 0 when it is not sent. */
    static long number(Request req, String name) {
        return req.param(name).isEmpty() ? 0 : Long.parseLong(req.param(name));
    }

    /** The doctor of the path, or 404. */
    static JsonObject doctor(Store store, long pk) {
        return store.row("doctors", pk, "医生不存在");
    }

    static JsonObject hospital(Store store, JsonObject doctor) {
        JsonObject h = store.find("hospitals", Store.num(doctor, "hospital_pk"));
        return h == null ? new JsonObject() : h;
    }

    static JsonObject department(Store store, JsonObject doctor) {
        JsonObject d = store.find("departments", Store.num(doctor, "department_pk"));
        return d == null ? new JsonObject() : d;
    }

    static JsonObject following(Store store, long patientPk, long doctorPk) {
        for (JsonObject f : store.filter("followings", "patient_pk", patientPk)) {
            if (Store.num(f, "doctor_pk") == doctorPk) {
                return f;
            }
        }
        return null;
    }

    /** The fields greenDao Doctor(JSONObject) reads, as the patient sees the doctor. */
    static JsonObject doctorJson(Store store, JsonObject d, long patientPk) {
        long pk = Store.num(d, "pk");
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk);
        for (String key : new String[]{"doctor_name", "title", "specialty", "bio", "feature", "clinic_time_desc", "doctor_pic_url"}) {
            o.addProperty(key, Store.str(d, key));
        }
        o.addProperty("hospital", Store.str(hospital(store, d), "name"));
        o.addProperty("department", Store.str(department(store, d), "name"));
        o.addProperty("rating", Store.num(d, "rating"));
        o.addProperty("isactive", d.get("isactive").getAsBoolean());
        o.addProperty("is_verified", d.get("is_verified").getAsBoolean());
        o.addProperty("isfollowing", following(store, patientPk, pk) != null);
        List<JsonObject> reviews = store.filter("reviews", "doctor_pk", pk);
        boolean rated = false;
        int good = 0;
        for (JsonObject r : reviews) {
            rated |= patientPk != 0 && Store.num(r, "patient_pk") == patientPk;
            good += average(r) >= 8 ? 1 : 0;
        }
        o.addProperty("israted", rated);
        o.addProperty("total_review_count", reviews.size());
        o.addProperty("good_review_count", good);
        JsonObject dict = d.getAsJsonObject("service_dict");
        o.add("service_dict", dict);
        o.addProperty("gift_amount", Store.num(dict.getAsJsonObject("PHN"), "gift_amount"));
        o.addProperty("phone_fee_unit", Store.num(dict.getAsJsonObject("PHN"), "fee_unit"));
        o.add("services", services(d));
        o.add("custom_services", d.has("custom_services") ? d.get("custom_services") : new JsonArray());
        JsonArray medals = new JsonArray();
        if (Store.num(d, "level") > 0) {
            JsonObject medal = new JsonObject();
            medal.addProperty("category", "MESSAGE");
            medal.addProperty("level", Store.num(d, "level"));
            medal.addProperty("name", new String[]{"", "铜牌医生", "银牌医生", "金牌医生"}[(int) Store.num(d, "level")]);
            medal.addProperty("description", "图文咨询服务勋章");
            medals.add(medal);
        }
        o.add("medal_list", medals);
        o.add("group_chat_room", GroupEndpoints.doctorRoomJson(store, pk, patientPk));
        List<JsonObject> articles = store.filter("articles", "doctor_pk", pk);
        o.addProperty("article_count", articles.size());
        long lastArticle = 0;
        for (JsonObject a : articles) {
            lastArticle = Math.max(lastArticle, Store.num(a, "ts"));
        }
        o.addProperty("last_article_ts", lastArticle);
        o.addProperty("num_of_browse", Store.num(d, "num_of_browse"));
        o.addProperty("ts", Store.nowTs());
        return o;
    }

    /** One row of the search list, as SearchedDoctor reads it. */
    private static JsonObject searchedDoctor(Store store, JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(d, "pk"));
        o.addProperty("doctor_name", Store.str(d, "doctor_name"));
        o.addProperty("header_pic", Store.str(d, "doctor_pic_url"));
        o.addProperty("title", Store.str(d, "title"));
        o.addProperty("department", Store.str(department(store, d), "name"));
        o.addProperty("hospital", Store.str(hospital(store, d), "name"));
        o.addProperty("feature", Store.str(d, "feature"));
        o.addProperty("medal_count", patientsHelped(store, d));
        o.addProperty("medal_level", Store.num(d, "level"));
        o.addProperty("reply_time", replyTime(store, d));
        o.addProperty("review", review(store, d));
        // the phone service's price in tenths of a yuan (an apple is a yuan): SearchServicesActivity shows it / 10 元/次
        o.addProperty("gift_amount", 10 * Store.num(d.getAsJsonObject("service_dict").getAsJsonObject("PHN"), "gift_amount"));
        o.add("services", services(d));
        o.addProperty("is_top1", false);
        return o;
    }

    /** The codes of the enabled services, and OTH when a custom service is enabled. */
    private static JsonArray services(JsonObject d) {
        JsonArray codes = new JsonArray();
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("service_dict").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            if (s.has("enable") && s.get("enable").getAsBoolean()) {
                codes.add(e.getKey());
            }
        }
        if (d.has("custom_services")) {
            for (JsonElement cs : d.getAsJsonArray("custom_services")) {
                if (cs.getAsJsonObject().get("enable").getAsBoolean()) {
                    codes.add("OTH");
                    break;
                }
            }
        }
        return codes;
    }

    private static boolean hasService(JsonObject d, String code) {
        return code.isEmpty() || services(d).contains(new JsonPrimitive(code));
    }

    /** DOC, HOP, DEP and DIS look in the name, hospital, department or specialty; no type looks in all. */
    private static boolean matchesKeyword(Store store, JsonObject d, String keyword, String type) {
        if (keyword.isEmpty()) {
            return true;
        }
        String name = Store.str(d, "doctor_name"), hospital = Store.str(hospital(store, d), "name");
        String department = Store.str(department(store, d), "name");
        String disease = Store.str(d, "specialty") + " " + Store.str(d, "feature");
        switch (type) {
            case "DOC": return name.contains(keyword);
            case "HOP": return hospital.contains(keyword);
            case "DEP": return department.contains(keyword);
            case "DIS": return disease.contains(keyword);
            default: return (name + " " + hospital + " " + department + " " + disease).contains(keyword);
        }
    }

    /** A blank province or the whole country takes every hospital. */
    private static boolean inProvince(Store store, JsonObject hospital, String province) {
        if (province.isEmpty() || WHOLE_COUNTRY.equals(province)) {
            return true;
        }
        JsonObject region = store.find("regions", Store.num(hospital, "region_pk"));
        return region != null && province.equals(Store.str(region, "name"));
    }

    private static String areaName(Store store, JsonObject hospital) {
        JsonObject a = store.find("areas", Store.num(hospital, "area_pk"));
        return a == null ? "" : Store.str(a, "name");
    }

    /** REP fastest reply first (never replied last), REW best reviewed, MDL most patients helped, TIL highest title. */
    private static void sort(Store store, List<JsonObject> doctors, String by) {
        switch (by) {
            case "REP":
                doctors.sort(Comparator.comparingLong(d -> replyTime(store, d) == 0 ? Long.MAX_VALUE : replyTime(store, d)));
                break;
            case "REW":
                doctors.sort(Comparator.comparingDouble((JsonObject d) -> review(store, d)).reversed());
                break;
            case "MDL":
                doctors.sort(Comparator.comparingInt((JsonObject d) -> patientsHelped(store, d)).reversed());
                break;
            case "TIL":
                doctors.sort(Comparator.comparingInt((JsonObject d) -> TITLES.indexOf(Store.str(d, "title"))).reversed());
                break;
        }
    }

    /** The patients who have written to the doctor. */
    private static int patientsHelped(Store store, JsonObject d) {
        String user = "doc_" + Store.num(d, "pk");
        Set<String> patients = new HashSet<>();
        for (JsonObject m : store.table("messages")) {
            if (user.equals(Store.str(m, "to_user"))) {
                patients.add(Store.str(m, "from_user"));
            }
        }
        return patients.size();
    }

    /** Mean seconds from a patient's first unanswered message to the doctor's next reply; 0 when none. */
    private static long replyTime(Store store, JsonObject d) {
        String user = "doc_" + Store.num(d, "pk");
        Map<String, Long> waiting = new HashMap<>();
        long total = 0;
        int replies = 0;
        for (JsonObject m : store.table("messages")) {
            if (user.equals(Store.str(m, "to_user")) && !waiting.containsKey(Store.str(m, "from_user"))) {
                waiting.put(Store.str(m, "from_user"), Store.num(m, "ts"));
            } else if (user.equals(Store.str(m, "from_user")) && waiting.containsKey(Store.str(m, "to_user"))) {
                total += Store.num(m, "ts") - waiting.remove(Store.str(m, "to_user"));
                replies++;
            }
        }
        return replies == 0 ? 0 : total / replies;
    }

    private static double review(Store store, JsonObject d) {
        return mean(store.filter("reviews", "doctor_pk", Store.num(d, "pk")), null);
    }

    private static double average(JsonObject review) {
        return (Store.num(review, "speed_rating") + Store.num(review, "attitude_rating") + Store.num(review, "value_rating")) / 3.0;
    }

    /** The mean of one rating over the reviews (of their averages when key is null), to one decimal. */
    private static double mean(List<JsonObject> reviews, String key) {
        double sum = 0;
        for (JsonObject r : reviews) {
            sum += key == null ? average(r) : Store.num(r, key);
        }
        return reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0;
    }

    private static JsonObject area(long pk, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk);
        o.addProperty("name", name);
        return o;
    }

    private DoctorEndpoints() {
    }
}
