/*
 * Collects everything one card payment request needs: card details from a card.io CreditCard,
 * publisher name and password, practice name and receipt email from a Subscriber, and the current
 * user's email from UserInformation. The constructor copies all of it at once; afterwards only the
 * redacted card number can change. Getters hand the values out, formatting the amount from cents
 * and the expiry date in two layouts.
 */
package com.seltalia.patientreach.model;

import com.seltalia.patientreach.Utils.UserInformation;

import java.util.List;
import java.util.Locale;

import io.card.payment.CreditCard;

public class PaymentPayload {

    private String publisherName;
    private String publisherPassword;
    private String publisherEmail;
    private String cardNumber;
    private int cardAmount;

    private String cardName;
    private int cardExpiryMonth;
    private int cardExpiryYear;
    private String email;
    private String cardCVV;
    private String postalCode;
    private boolean sendEmail;
    private String practiceName;
    private String redactedCardNumber;

    public PaymentPayload(CreditCard aCard, Subscriber subInfo, int amount, String cardName, boolean bSendEmail)
    {
        publisherName = subInfo.getPublisherName();
        publisherPassword = subInfo.getRemotePassword();

        // A null or empty billing receipt email falls back to the subscriber's general email
        // address.
        String tempEmail = subInfo.getBillingReceiptEmail( );
        if( tempEmail != null && tempEmail.length() > 0 )
            publisherEmail = tempEmail;
        else
            publisherEmail = subInfo.getEmailAddress();

        // cardNumber keeps the card's formatted number, while redactedCardNumber below keeps the
        // redacted form from the same card.
        cardNumber = aCard.getFormattedCardNumber();
        cardAmount = amount;
        this.cardName = cardName;
        cardExpiryMonth = aCard.expiryMonth;
        cardExpiryYear = aCard.expiryYear;

        // Only the first of the signed-in API user's email addresses is kept.
        List<String> emailAddresses = UserInformation.userInfo().getApiUser().getEmailAddresses();
        email = emailAddresses.get(0);
        cardCVV = aCard.cvv;
        postalCode = aCard.postalCode;
        sendEmail = bSendEmail;
        practiceName = subInfo.getPracticeName();
        redactedCardNumber = aCard.getRedactedCardNumber();
    }


    public int getCardAmountInCents() {
        return cardAmount;
    }

    /**
     * Amount is kept in cents; 123456 formats as "1,234.56" in US form, whatever the default locale.
     */
    public String getCardAmount() {
        return String.format(Locale.US, "%1$,.2f", cardAmount/100.0);
    }

    public String getCardCVV() {
        return cardCVV;
    }

    /**
     * Month and two-digit year with no separator: month 3 of 2027 gives "0327".
     */
    public String getCardConnectCardExpiration() {
        return String.format("%02d%02d", cardExpiryMonth, cardExpiryYear - 2000);
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Same values with a slash: month 3 of 2027 gives "03/27".
     */
    public String getPlugAndPayCardExpiration() {
        return String.format("%02d/%02d", cardExpiryMonth, cardExpiryYear - 2000);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getPracticeName() { return practiceName; }

    public String getPublisherEmail() {
        return publisherEmail;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getPublisherPassword() {
        return publisherPassword;
    }

    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setRedactedCardNumber(String redactedCardNumber) {
        this.redactedCardNumber = redactedCardNumber;
    }
}
