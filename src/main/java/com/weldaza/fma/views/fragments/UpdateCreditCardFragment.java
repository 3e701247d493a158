/*
 * Lets the signed-in client replace the credit card stored on their profile. Opening the screen
 * fills the form from the session client and loads the client again from the server to show the
 * card on file, unless a saved form snapshot from a restored state is present. The expiry is
 * chosen with a date picker, checked against today and kept both as display text and as expMonth
 * and expYear strings. Submitting validates the number and expiry, then sends a client update that
 * carries only the client id and the new card. The three request fields let onPause cancel any
 * call still running.
 */
package com.weldaza.fma.views.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.data.api.requests.ClientRequest;
import com.weldaza.fma.data.api.requests.ClientUpdateRequest;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.util.EditTextUtils;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.utils.CreditCardUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateCreditCardFragment extends BaseFragment {

    /**
     * Formats the chosen expiry for the text field, such as month 3 of the year shown as 03
     * followed by the year.
     */
    private final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MM/yyyy", Locale.getDefault());

    private TextView storedCardInfo;
    private EditText cardNumberField;
    private EditText cardholderField;
    private EditText expirationField;
    private EditText addressField;
    private EditText cityField;
    private EditText postalCodeField;

    /**
     * Holds the last day of the chosen expiry month; it stays null until a date is set or the
     * picker is first opened.
     */
    private Calendar expirationDate;

    private ClientCreditCard savedCard;
    private PendingRequest pendingRequest;
    private ClientUpdateRequest updateRequest;
    private ClientRequest clientsRequest;

    /**
     * These hold the accepted expiry in the form sent to the server: a two-digit, 1-based month
     * and a full year. They stay null until a valid date has been set.
     */
    private String expMonth;
    private String expYear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // A restored snapshot of the form makes loadContent refill the fields from it and skip
            // the server fetch.
            savedCard = savedInstanceState.getParcelable("SAVED_UPDATED_CC");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_update_cc, container, false);
        storedCardInfo = (TextView) view.findViewById(R.id.stored_cc_info);
        Button doneButton = (Button) view.findViewById(R.id.update);
        cardNumberField = (EditText) view.findViewById(R.id.card_number);
        cardholderField = (EditText) view.findViewById(R.id.cardholder_name);
        expirationField = (EditText) view.findViewById(R.id.expiration_date);
        addressField = (EditText) view.findViewById(R.id.billing_address);
        cityField = (EditText) view.findViewById(R.id.city);
        postalCodeField = (EditText) view.findViewById(R.id.postal_code);


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The stored-card text follows the locale's text direction on platform versions that
            // support it.
            storedCardInfo.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        EditTextUtils.applyCardNumberFormatting(cardNumberField);
        // The card number is always laid out left to right, even in right-to-left locales.
        ViewCompat.setLayoutDirection(cardNumberField, ViewCompat.LAYOUT_DIRECTION_LTR);
        // The expiry field does not take focus, so tapping it opens the date picker instead of a
        // keyboard.
        expirationField.setFocusable(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });

        expirationField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expirationDate == null) {
                    // The picker opens at today when no expiry has been chosen yet.
                    expirationDate = Calendar.getInstance();
                }
                getDialogHelper().showDatePicker(R.string.checkout_hint_cc_expiration, expirationDate, dateSetListener);
            }
        });

        ViewStyler.setButtonColor(doneButton, ContextCompat.getColor(getContext(), R.color.successAction));

        // If an expiry picker dialog survived recreation, it is reconnected to this fragment's
        // listener so a chosen date still reaches setExpirationDate.
        DialogFragment dialogFragment = getDialogHelper().getExpirationDateDialog();
        if(dialogFragment != null && dialogFragment instanceof DatePickerDialogFragment2) {
            ((DatePickerDialogFragment2) dialogFragment).setOnDateSetListener(dateSetListener);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Snapshots the current form so onCreate can restore it and loadContent can refill the
        // fields after recreation.
        savedCard = buildCardFromFields();
        outState.putParcelable("SAVED_UPDATED_CC", savedCard);
    }

    private void fillFields(ClientCreditCard card) {
        cardholderField.setText(card.getCardHolder());
        addressField.setText(card.getAddress());
        cityField.setText(card.getCity());
        postalCodeField.setText(card.getPostalCode());
        // The card number field gets whatever the card holds as its last four digits; for a card
        // built by cardFromClient that is null.
        cardNumberField.setText(card.getLastFour());
        int expMonth = 0;
        int expYear = 0;
        try {
            // The stored month is 1-based while Calendar months are 0-based, so a stored 01
            // becomes 0 (January).
            expMonth = Integer.parseInt(card.getExpMonth()) - 1;
            expYear = Integer.parseInt(card.getExpYear());
        } catch(NumberFormatException e) {
            // Default to next month
            Calendar cal = Calendar.getInstance();
            // When the month or year is missing or not numeric, which includes the null values set
            // by cardFromClient, the expiry defaults to next month. In December MONTH is 11, so 11
            // + 1 = 12 is past DECEMBER and wraps to month 0 of the next year.
            expMonth = cal.get(Calendar.MONTH) + 1;
            expYear = cal.get(Calendar.YEAR);
            if(expMonth > Calendar.DECEMBER) {
                expMonth = 0;
                expYear += 1;
            }
        }
        // The day argument does not change the result; the expiry always becomes the last day of
        // the month.
        setExpirationDate(1, expMonth, expYear);
    }

    private void prefillFromClient() {
        // Fills the form from the client held in the session, with the name and address known but
        // every card-specific field left empty.
        Client client = getApp().getSessionManager().getClient();
        ClientCreditCard currentCard = cardFromClient(client);
        fillFields(currentCard);
    }

    @Override
    public void loadContent() {
        // With no snapshot, the form is prefilled from the session and the server is asked for the
        // card on file; with a snapshot, the fields come from it and the stored card is read from
        // the session client without a request.
        if(savedCard == null) {
            prefillFromClient();
            loadClientCard();
        } else {
            Client client = getApp().getSessionManager().getClient();
            fillFields(savedCard);
            showStoredCard(client.getClientCreditCard());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pending request is cancelled and cleared so no callback runs against this fragment
        // while it is paused.
        if(clientsRequest != null) {
            clientsRequest.cancel();
            clientsRequest = null;
        }
        if(pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if(updateRequest != null) {
            updateRequest.cancel();
            updateRequest = null;
        }
        getDialogHelper().dismissProgressDialog();
    }

    private static Calendar lastDayOfMonth(int month, int year) {
        // Builds the first day of the month, then moves to that month's real last day. For
        // example, February gives day 28, or 29 in a leap year.
        Calendar cal = new GregorianCalendar(year, month, 1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal;
    }

    private void setExpirationDate(int dayOfMonth, int monthOfYear, int year) {
        expirationDate = lastDayOfMonth(monthOfYear, year);
        // Because the expiry counts as the month's last day, a card expiring this month is still
        // accepted. A date in the past only shows a warning and leaves the field text, expMonth
        // and expYear unchanged.
        if(expirationDate.before(Calendar.getInstance())) {
            getDialogHelper().showDialog(android.R.string.dialog_alert_title, R.string.dialog_expiration_date_invalid);
        } else {
            String formatted = monthYearFormat.format(expirationDate.getTime());
            expirationField.setText(formatted);
            // Stores the month 1-based and zero-padded in a fixed locale, so month 0 becomes 01
            // whatever the device language.
            expMonth = String.format(Locale.US, "%02d", monthOfYear + 1);
            expYear = Integer.toString(year);
        }
    }

    protected void validateForm() {
        hideKeyboard();
        StringBuilder errors = new StringBuilder();
        // Spaces are removed before the number is checked. An empty number gets a missing-card
        // message; a non-empty one that fails the card number check gets an invalid-number message
        // instead.
        if(cardNumberField.getText().toString().replace(" ", "").length() == 0) {
            if(errors.length() > 0) {
                errors.append("\n");
            }
            errors.append(getString(R.string.profile_update_cc_card_error));
        } else if(!CreditCardUtils.isValidCardNumber(cardNumberField.getText().toString().replace(" ", ""))) {
            if(errors.length() > 0) {
                errors.append("\n");
            }
            errors.append(getString(R.string.checkout_cc_number_invalid));
        }

        // An empty expiry text means no valid date has been accepted yet.
        if(expirationField.getText().toString().trim().length() == 0) {
            if(errors.length() > 0) {
                errors.append("\n");
            }
            errors.append(getString(R.string.dialog_expiration_date_invalid));
        }

        // All messages are joined with newlines and shown in one dialog; the update is sent only
        // when there are none.
        if(errors.length() > 0) {
            MessageDialog dialog = new MessageDialog(errors.toString());
            getDialogHelper().showErrorDialog(dialog);
        } else {
            submitUpdate();
        }
    }

    private void loadClientCard() {
        if(clientsRequest != null) {
            clientsRequest.cancel();
        }
        // The server's client record, when the call succeeds, replaces the session client before
        // its card is shown.
        clientsRequest = new ClientRequest(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load shows the no-card text and an error dialog.
                showStoredCard((ClientCreditCard) null);
                clientsRequest = null;
                getDialogHelper().dismissProgressDialog();
                getDialogHelper().showErrorDialog(error);
            }
        }, new Response.Listener<GetClientsResponse>() {
            @Override
            public void onResponse(GetClientsResponse response) {
                getDialogHelper().dismissProgressDialog();
                clientsRequest = null;
                ClientCreditCard clientCard = null;
                // A reply that reports failure also ends up showing the no-card text, because
                // clientCard stays null.
                if(response.isSuccess()) {
                    getApp().getSessionManager().setClient(response.getClient());
                    clientCard = response.getClient().getClientCreditCard();
                }
                showStoredCard(clientCard);
            }
        }, true);
        getDialogHelper().showProgressDialog(R.string.checkout_retrieving_user_info);
        clientsRequest.execute();
    }

    protected void showStoredCard(ClientCreditCard card) {
        // A missing card, or one whose fields are not all valid, shows the no-card text instead of
        // details.
        if(card == null || !card.hasValidFields()) {
            storedCardInfo.setText(R.string.profile_update_cc_no_card);
        } else {
            // This local String hides the TextView field of the same name, so the field is reached
            // through this below. The text has the cardholder on one line and the card type, last
            // four digits and expiry on the next.
            String storedCardInfo = getString(R.string.stored_cc_info_name_on_card,
                    card.getCardHolder())
                    + "\n"
                    + getString(R.string.stored_cc_info, card.getCardType(),
                    card.getLastFour(), card.getExpMonth(), card.getExpYear());

            this.storedCardInfo.setText(storedCardInfo);
            // The icon for the card type is placed at the end of the stored-card text.
            EditTextUtils.setDrawable(this.storedCardInfo,
                    CreditCardUtils.getCardIcon(card.getCardType()), Gravity.END);

        }
    }

    private ClientCreditCard cardFromClient(Client client) {
        ClientCreditCard card = new ClientCreditCard();
        // The cardholder name is the client's first and last name joined by a space.
        card.setCardHolder(String.format("%1$s %2$s", client.getFirstName(), client.getLastName()));
        card.setAddress(client.getAddressLine1());
        card.setCity(client.getCity());
        card.setPostalCode(client.getPostalCode());
        // The card-specific fields are left null, so fillFields falls back to next month's expiry
        // and the number field stays empty.
        card.setCardType(null);
        card.setLastFour(null);
        card.setExpMonth(null);
        card.setExpYear(null);
        return card;
    }

    private ClientCreditCard buildCardFromFields() {
        ClientCreditCard savedCard = new ClientCreditCard();

        // The expiry comes from the last accepted date, not from the field text, and is null if no
        // date has been accepted yet.
        savedCard.setExpMonth(expMonth);
        savedCard.setExpYear(expYear);
        // The whole entered number, with spaces removed, is stored in the last-four field.
        savedCard.setLastFour(cardNumberField.getText().toString().replace(" ", ""));
        savedCard.setCardHolder(cardholderField.getText().toString());
        savedCard.setAddress(addressField.getText().toString());
        savedCard.setCity(cityField.getText().toString());
        savedCard.setPostalCode(postalCodeField.getText().toString());

        return savedCard;
    }

    public void submitUpdate() {
        getDialogHelper().showLoadingDialog();
        if(updateRequest != null) {
            updateRequest.cancel();
        }
        // The update carries only the client id from the session and the card built from the form.
        Client updateRequestClient = new Client();
        updateRequestClient.setId(getApp().getSessionManager().getClientId());
        updateRequestClient.setClientCreditCard(buildCardFromFields());
        Map<String, String> sourceFields = new HashMap<>();
        sourceFields.put("ClientCreditCard", "");
        // The ClientCreditCard key, with an empty value, is passed in the map given with the
        // update.
        updateRequest = new ClientUpdateRequest(updateRequestClient, sourceFields,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateRequest = null;
                        getDialogHelper().dismissProgressDialog();
                        getDialogHelper().showErrorDialog(error);
                    }
                }, new Response.Listener<AddOrUpdateClientResponse>() {

                    @Override
                    public void onResponse(AddOrUpdateClientResponse response) {
                        getDialogHelper().dismissProgressDialog();
                        // On success, closing the confirmation dialog refills the form from the
                        // session client and pops this screen, returning a result code to the main
                        // activity.
                        if(response.isSuccess()) {
                            getDialogHelper()
                                    .showDialog(getString(R.string.profile_updatemyinfo_success),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    prefillFromClient();
                                                    ((MainNavigationActivity) getActivity()).popWithResult(4095);
                                                }
                                            });
                        } else {
                            // The dialog title starts from the response's message resource. It is
                            // replaced with a missing-required-fields message when the first
                            // message on the returned client contains the word required.
                            String errorTitle = getString(response.getHumanizedMessageResource());
                            String rawMessage = null;
                            Client responseClient = response.getClient();
                            if(responseClient != null && responseClient.getMessages() != null
                                    && !responseClient.getMessages().isEmpty()) {
                                rawMessage = responseClient.getMessages().get(0);
                            }

                            // used to detect when required fields are missing
                            if(!TextUtils.isEmpty(rawMessage) && rawMessage.contains("required")) {
                                errorTitle = getString(R.string.profile_missing_required_fields);
                            }

                            String message = getString(R.string.profile_updatemyinfo_error_updating, errorTitle);
                            MessageDialog dialog = new MessageDialog(message);
                            getDialogHelper().showErrorDialog(dialog);
                        }
                        // The request is cleared after a reply of either kind, just as the error
                        // listener clears it.
                        updateRequest = null;
                    }
                });
        updateRequest.execute();
    }

    /**
     * Created together with the fragment, so the listener already exists when onCreateView hands
     * it to the picker and to a restored dialog.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's 0-based month is passed on as is; setExpirationDate makes it 1-based
            // for storage.
            setExpirationDate(day, month, year);
        }
    };
}
