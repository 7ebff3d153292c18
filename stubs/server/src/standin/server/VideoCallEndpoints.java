// Stand-in for the app's server: a doctor's video call to a patient, as the call screen
// (ChannelActivity) answers it: online while it rings, accept, reject, hang up. Not the real server.
package standin.server;

import com.google.gson.JsonObject;

/**
 * Table "video_calls" {pk, patient_pk, doctor_pk, reason, status, ...}: status CALLING while the
 * doctor calls, ACCEPTED once the patient takes it, REJECTED, or ENDED after a hang-up; accept_ts,
 * end_ts and call_seconds as they happen, online_ts at the patient app's last ping.
 */
final class VideoCallEndpoints {

    static void register() {
        // ChannelActivity.postVideoCallOnline: the patient's call that still rings or runs
        // (call_pk, doctor_pk), both 0 when there is none.
        StandInServer.get("patients/%d/video_call/online/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            JsonObject answer = new JsonObject();
            answer.addProperty("call_pk", 0);
            answer.addProperty("doctor_pk", 0);
            for (JsonObject call : store.filter("video_calls", "patient_pk", patientPk)) {
                if (Store.str(call, "status").matches("CALLING|ACCEPTED")) {
                    call.addProperty("online_ts", Store.nowTs());
                    answer.addProperty("call_pk", Store.num(call, "pk"));
                    answer.addProperty("doctor_pk", Store.num(call, "doctor_pk"));
                }
            }
            return answer;
        });

        // ChannelActivity.postVideoCallAccept: the patient takes the ringing call; 400 when it
        // has ended already.
        StandInServer.post("patients/%d/video_call/%d/accept/", (req, store) -> {
            JsonObject call = ringing(store, req);
            call.addProperty("status", "ACCEPTED");
            call.addProperty("accept_ts", Store.nowTs());
            return new JsonObject();
        });

        // ChannelActivity.postVideoCallReject: the patient declines the ringing call.
        StandInServer.post("patients/%d/video_call/%d/reject/", (req, store) -> {
            JsonObject call = ringing(store, req);
            call.addProperty("status", "REJECTED");
            call.addProperty("end_ts", Store.nowTs());
            return new JsonObject();
        });

        // ChannelActivity.postVideoCallHangup: the call ends; call_seconds from the accept on.
        StandInServer.post("patients/%d/video_call/%d/hangup/", (req, store) -> {
            JsonObject call = call(store, req);
            if (Store.str(call, "status").matches("CALLING|ACCEPTED")) {
                long accepted = Store.num(call, "accept_ts");
                call.addProperty("status", "ENDED");
                call.addProperty("end_ts", Store.nowTs());
                call.addProperty("call_seconds", accepted == 0 ? 0 : Store.nowTs() - accepted);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("call_seconds", Store.num(call, "call_seconds"));
            return answer;
        });
    }

    /** The path's call, still ringing; 400 when it has ended already. */
    private static JsonObject ringing(Store store, Request req) {
        JsonObject call = call(store, req);
        if (!"CALLING".equals(Store.str(call, "status"))) {
            throw new StandInServer.Failure(400, "call " + Store.num(call, "pk") + " is " + Store.str(call, "status"), "该聊天已被挂断");
        }
        return call;
    }

    /** The path's call of the path's patient, or 404. */
    private static JsonObject call(Store store, Request req) {
        long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
        JsonObject call = store.find("video_calls", req.group(1));
        if (call == null || Store.num(call, "patient_pk") != patientPk) {
            throw new StandInServer.Failure(404, "no video call " + req.group(1) + " of patient " + patientPk, "该视频通话不存在");
        }
        return call;
    }

    private VideoCallEndpoints() {
    }
}
