// Stand-in for the SAF framework's HttpResponseHandler (no registry serves SAF). Own code written
// from the app's callers: receives the body of a successful RestClient request.
package cn.salesuite.saf.http.rest;

public interface HttpResponseHandler {
    void onSuccess(String content);
}
