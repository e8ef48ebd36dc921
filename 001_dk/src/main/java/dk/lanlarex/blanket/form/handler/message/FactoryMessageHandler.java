package dk.lanlarex.blanket.form.handler.message;

import java.util.ArrayList;

public class FactoryMessageHandler {

    /**
     * Shared by every caller and filled lazily on the first call to getHandlerList; the list
     * itself is returned, so callers see and can change the same instance.
     */
    static ArrayList<MessageHandler> list = new ArrayList<MessageHandler>();

    public static ArrayList<MessageHandler> getHandlerList() {
        // Handlers are added in a fixed order: email, then CPR, then phone. A caller that picks
        // the first handler whose isCorrectType matches gets email first.
        if (list.isEmpty()) {
            list.add(new MessageHandlerEmail());
            // Failing to create the CPR handler must not block the other handlers.
            try {
                list.add(new MessageHandlerCpr());
            } catch (Exception e) {

            }
            list.add(new MessageHandlerPhone());
        }
        return list;
    }

    /**
     * For housekeeping purposes only. Clears the handler list, causing it to be rebuilt on the next call to getHandlerList.
     */
    public static void clear() {
        list.clear();
    }

}
