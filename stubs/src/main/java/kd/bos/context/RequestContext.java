/*
 * Stand-in for the platform's RequestContext: the current user.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * One context shared by all threads, unlike the platform's per-thread one.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private volatile long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
