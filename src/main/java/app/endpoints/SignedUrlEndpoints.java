package app.endpoints;

/**
 * The signed URL comes whole with each request, so this set only gives the timeout.
 */
public class SignedUrlEndpoints extends StoreEndpoints {

    public SignedUrlEndpoints() {
        super(null);
    }
}
