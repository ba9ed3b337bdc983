/*
 * Carries every argument of syncItems and makes the call only when invoke runs, so whoever invokes
 * it decides when and on which thread the request happens.
 */
package com.cyvevel.sync.core;

/** One request to the items service, run through SessionClient.dispatch; its value is the answer. */
public final class ItemsRequest implements ActionCallback {
    public final SessionClient session;
    public final String action;
    public final long id;
    public final String type;
    public final String title;
    public final String content;

    public ItemsRequest(SessionClient session, String action, long id, String type, String title, String content) {
        this.session = session;
        this.action = action;
        this.id = id;
        this.type = type;
        this.title = title;
        this.content = content;
    }

    @Override
    public final Object invoke() {
        try {
            return this.session.syncItems(this.action, this.id, this.type, this.title, this.content);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; its return type only lets this line use throw. The
            // original exception, checked or not, reaches invoke's caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
