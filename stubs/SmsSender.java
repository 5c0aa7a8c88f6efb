/**
 * Stand-in for the SMS billing service, which is not rebuilt: it sends nothing and always
 * answers "not paid".
 */
public class SmsSender {
    private static SmsSender instance;

    static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    // Always false (not paid); id may be null.
    boolean sendPayload(String id) {
        return false;
    }
}
