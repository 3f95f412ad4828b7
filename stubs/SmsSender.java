/**
 * Stand-in for the SMS billing service that the purchase screens pay through. Billing is not
 * rebuilt here: this stand-in sends nothing and always answers unpaid.
 */
public class SmsSender {
    public boolean send(String number, String productCode) {
        return false;
    }
}
