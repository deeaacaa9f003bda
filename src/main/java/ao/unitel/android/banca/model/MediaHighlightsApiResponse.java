/*
 * Holds one item of the JSON array that Gson fills in fetchItems. Gson matches fields to response
 * keys by exact name, so the capitalised field names must keep the keys' spelling.
 */
package ao.unitel.android.banca.model;

class MediaHighlightsApiResponse {
    String _id;
    String Title;
    Photo[] Photos;
    Producer Producer;
    LinkedContent LinkedContent;
    InternalRef InternalRefs;
    String ContentType;

    static class LinkedContent {
        String Type;
        String ID;
        String Entity;
        String DateTime;
    }

    static class Producer {
        String Name;
        String URL; 
    }

    static class Photo {
        String URL;
        String ContentType;
        String Description;
        String Title;
        String Credits;
    }

    static class InternalRef {
        String RegisterDate;
    }
}
