/*
 * Plain holder for an error answer: message, request id and exception details.
 */
package ao.unitel.android.banca.model;

class NewsApiException {
    String error;
    String RequestID;
    Exception Exception;
    
    static class Exception {
        String message;
        String stack;
    }
}
