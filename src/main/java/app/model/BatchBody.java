package app.model;

/**
 * The body of one part of a multipart ($batch) request to the data service, and the number of requests it holds.
 */
public class BatchBody {

    private final String content;
    private final int requestCount;

    /**
     * Neither value is checked here; the count is taken as given and not derived from the content.
     */
    public BatchBody(String content, int requestCount) {
        this.content = content;
        this.requestCount = requestCount;
    }

    /**
     * @return the part's text, to be appended to the batch
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the number of requests (change set entries) in the part
     */
    public int getRequestCount() {
        return requestCount;
    }
}
