/*
 * Lets the user pick a country and type a phone number, then asks a Parse cloud function to send a
 * verification code and hands over to the SMS code dialog. onCreateDialog wires the views and
 * listeners and hides the country wheel once it has been laid out. onActivityCreated then fills
 * the prefix and number from the device, builds the country list from a Base64 string resource and
 * selects the device's country. A click on the centered wheel row or on the country label goes
 * through fetchCountyFromIsoCode, which keeps txtCountry, txtCode, the wheel position and
 * currentCountry in step. Validate parses the typed number against currentCountry's region into
 * E.164 form and shows a progress wheel in place of the buttons while the call runs.
 */
package com.fendara.fragments.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fendara.R;
import com.fendara.interfaces.DialogUpdateListener;
import com.fendara.models.Country;
import com.fendara.utils.NetworkUtils;
import com.fendara.utils.PhoneUtils;
import com.fendara.views.adapters.CountryAdapter;
import com.fendara.views.widgets.ProgressMaterialWheel;
import com.fendara.views.widgets.wheelView.OnWheelChangedListener;
import com.fendara.views.widgets.wheelView.OnWheelClickedListener;
import com.fendara.views.widgets.wheelView.WheelView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class for put and validate a phone number
 */

public class PutPhoneNumberDialogFragment extends DialogBaseFragment implements View.OnClickListener, OnWheelClickedListener, OnWheelChangedListener, Comparator<Country> {


    private TextView txtCode, txtCountry;
    private TextView btnValidate, btnCancel;
    private EditText editPhone;
    private WheelView wheelView;
    private ProgressMaterialWheel progressBar;

    /**
     * countries is filled once by getAllCountries and sorted by name; the adapter is built from
     * this same list, so a wheel position equals a list index. currentCountry is the last entry
     * matched by fetchCountyFromIsoCode and supplies the parsing region on validate; it stays null
     * until some code matches.
     */
    private CountryAdapter adapter;
    private ArrayList<Country> countries;
    private Country currentCountry;

    /**
     * Create a new instance
     *
     * @return a complete instance
     */
    public static PutPhoneNumberDialogFragment newInstance(DialogUpdateListener dialogUpdateListener) {
        // The listener is set on the instance rather than stored in arguments; it is passed on to
        // PutSMSCodeDialogFragment through the dialogUpdateListener field.
        PutPhoneNumberDialogFragment frag = new PutPhoneNumberDialogFragment();
        frag.setDialogUpdateListener(dialogUpdateListener);
        return frag;
    }



    /**
     * Decode the Base64 encoded countries string resource
     *
     *  @param context A valid context
     *  @return the decoded content
     *
     */
    private static String readFileAsString(Context context) throws IOException {

        // Base64.DEFAULT accepts line breaks in the resource text, and the bytes are read as UTF-8
        // so country names keep non-ASCII letters. Malformed Base64 makes decode throw
        // IllegalArgumentException, which the broad catch in getAllCountries absorbs.
        byte[] data = Base64.decode(context.getResources().getString(R.string.countries), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so the value is in place before onCreateDialog builds the dialog.
        dialogAnimation = DIALOG_ANIMATION.LEFT_TO_RIGHT;
    }


    /**
     * Initialize the dialog content
     *
     * @param savedInstanceState saved application instance
     * @return dialog instance
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_put_phone_number_layout, null);


        btnValidate = (TextView) view.findViewById(R.id.dialog_put_phone_btn_validate);
        btnCancel = (TextView) view.findViewById(R.id.dialog_put_phone_btn_cancel);
        txtCountry = (TextView) view.findViewById(R.id.dialog_put_phone_txt_country);
        txtCode = (TextView) view.findViewById(R.id.dialog_put_phone_txt_code_country);
        editPhone = (EditText) view.findViewById(R.id.dialog_put_phone_edit_phone);
        wheelView = (WheelView) view.findViewById(R.id.dialog_put_phone_wheelView);
        progressBar = (ProgressMaterialWheel) view.findViewById(R.id.dialog_put_phone_progress);

        // The child container matches no case in onClick, so its clicks do nothing; being
        // clickable, it keeps taps inside the card from reaching the root view's listener.
        view.findViewById(R.id.dialog_put_phone_child_container).setOnClickListener(this);
        view.setOnClickListener(this);
        btnValidate.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        txtCountry.setOnClickListener(this);

        // Five rows are visible and the list is not cyclic, so scrolling stops at the first and
        // last countries; the three shadow colors are one grey at falling alpha (FF, C0, 40).
        wheelView.setVisibleItems(5);
        wheelView.setCurrentItem(0);
        wheelView.setCyclic(false);
        wheelView.setDrawShadows(true);
        wheelView.setShadowColor(Color.parseColor("#FFEEEEEE"), Color.parseColor("#C0EEEEEE"), Color.parseColor("#40EEEEEE"));
        wheelView.addClickingListener(this);
        wheelView.addChangingListener(this);
        // The wheel's height is 0 until layout, so hiding it waits for the first global layout.
        // The listener removes itself first so later layouts do not hide the wheel again; below
        // API 16 only the deprecated removal method exists.
        wheelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    wheelView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    wheelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // init slide animation
                initSlideAnimation(wheelView);
            }
        });


        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }



    /**
     * Init dialog content after initialization
     *
     * @param savedInstanceState savedInstance of app
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // get default user country code
        String currentCountryCode = PhoneUtils.getCurrentPhoneCountryCodeNumber(getActivity());

        // if country available
        if (currentCountryCode != null) {
            // The prefix is looked up only for a two-letter code, the ISO region form; any other
            // value leaves txtCode with its layout text.
            if (currentCountryCode.trim().length() == 2) {
                txtCode.setText(PhoneUtils.prefixFor(currentCountryCode));
            }
        }

        // get user phone number
        String currentPhoneNumber = PhoneUtils.getCurrentPhoneNumber(getActivity());

        // if user has a number
        if (currentPhoneNumber != null && currentPhoneNumber.trim().length() > 0 && !currentPhoneNumber.matches("[0]+") ) {
            editPhone.setText(currentPhoneNumber);
        }
        else {
            editPhone.setText("");
        }

        // set countries
        getAllCountries();
        // getAllCountries fills the countries field as a side effect and its result is not used
        // here. After a decode or parse failure the list holds whatever was added before the
        // error, possibly nothing.
        adapter = new CountryAdapter(getActivity(), countries);
        wheelView.setViewAdapter(adapter);

        // Runs after the adapter is set so setCurrentItem can move the wheel to the device's
        // country. A null or unknown code selects nothing and leaves currentCountry null, which
        // validate reports with ErrorCurrentCountry.
        fetchCountyFromIsoCode(currentCountryCode);

    }


    /**
     * OnClick callback
     *
     * @param v view clicked
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.dialog_put_phone_parent_container:

                // On the outer area, a first tap closes an open country wheel; only a tap while
                // the wheel is not visible dismisses the dialog.
                if (wheelView.getVisibility() == View.VISIBLE) {
                    //hide wheel view
                    slideToBottom(wheelView);
                }
                else {
                    dismiss();
                }
                break;

            case R.id.dialog_put_phone_txt_country:
                slideToTop(wheelView);
                break;

            case R.id.dialog_put_phone_btn_validate:

                if (!NetworkUtils.isInternetExist(getActivity())) {
                    showErrorDialog(getString(R.string.BadNetworkDescription));
                }
                else {
                    // A selected country is required because its code is the default region for a
                    // number typed without a leading +.
                    if (currentCountry != null && currentCountry.getCode() != null) {
                        // hide button and show progress bar
                        btnValidate.setVisibility(View.GONE);
                        btnCancel.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                        // parse throws NumberParseException for text it cannot read as a number,
                        // such as empty input or letters only, and the catch restores the buttons.
                        // For example "0612345678" with region FR formats to +33612345678; a
                        // number typed with a leading + keeps its own country code whatever region
                        // is chosen.
                        try {

                            // parse number
                            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(editPhone.getText().toString(), currentCountry.getCode().toUpperCase(Locale.ENGLISH));
                            String phone = null;

                            // check result
                            if (phoneNumberProto == null) {
                                phone = editPhone.getText().toString();
                            }
                            else {
                                phone = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            }
                            phone = phone == null ? "" : phone;

                            // prepare cloud api params
                            final HashMap<String, Object> params = new HashMap<>();
                            params.put("phone", phone);

                            // call cloud function
                            final String finalPhone = phone;
                            // The function name comes from a string resource. Only a non-empty
                            // result whose status equals OK, ignoring case, opens the SMS code
                            // dialog and dismisses this one; any other result, or an error, just
                            // restores the buttons so the user can try again.
                            ParseCloud.callFunctionInBackground(getString(R.string.sendVerification), params, new FunctionCallback<HashMap<String, String>>() {
                                public void done(HashMap<String, String> result, ParseException e) {
                                    if (e == null) {

                                        if (result != null && result.size() > 0) {
                                            String status = result.get("status");
                                            if ( status != null &&  status.equalsIgnoreCase("OK")) {

                                                // create sms code dialog
                                                PutSMSCodeDialogFragment putSMSCodeDialogFragment = PutSMSCodeDialogFragment.newInstance(finalPhone, dialogUpdateListener);
                                                putSMSCodeDialogFragment.show(getFragmentManager(), "TAG_PUT_SMS_CODE_DIALOG");
                                                PutPhoneNumberDialogFragment.this.dismiss();

                                            }
                                        }

                                    }
                                    else {
                                        e.printStackTrace();
                                    }

                                    // show button and hide progress bar
                                    progressBar.setVisibility(View.GONE);
                                    btnValidate.setVisibility(View.VISIBLE);
                                    btnCancel.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        catch (NumberParseException e) {
                            e.printStackTrace();

                            // show button and hide progress bar
                            progressBar.setVisibility(View.GONE);
                            btnValidate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                        }

                    }
                    else {
                        showErrorDialog(getString(R.string.ErrorCurrentCountry));
                    }

                }


                break;

            case R.id.dialog_put_phone_btn_cancel:

                dismiss();
                break;

        }
    }



    @Override
    public void onItemClicked(WheelView wheel, int itemIndex, boolean isCurrentItem) {

        // itemIndex indexes countries directly because the adapter was built from the same list.
        Country country = countries.get(itemIndex);

        // Only a click on the centered row selects a country; clicks on other rows are ignored
        // here.
        if (isCurrentItem) {
            if (country != null) {
                fetchCountyFromIsoCode(country.getCode());
            }

            // slide wheelview close
            slideToBottom(wheelView);
        }

    }


    /**
     * Scrolling alone changes nothing; currentCountry is updated only by a click on the centered
     * row.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // do nothing
    }



    /**
     * Builds the list only while countries is null; once the field is set, this returns null, so
     * callers read the field rather than the result.
     */
    private ArrayList<Country> getAllCountries() {

        if (countries == null) {
            try {

                // The field is assigned before decoding, so a failure still leaves a non-null list
                // and later calls do not try again.
                countries = new ArrayList<>();
                String countries_string = readFileAsString(getActivity());
                JSONObject jCountries = new JSONObject(countries_string);
                Iterator<?> keys = jCountries.keys();
                String key;
                Country country;

                // Each JSON key is a country code and its string value the display name.
                // JSONObject key order is not defined, so the sort below sets the order.
                while( keys.hasNext() ) {

                    key = (String)keys.next();

                    country = new Country();
                    country.setCode(key);
                    country.setName(jCountries.getString(key));

                    countries.add(country);
                }

                // Sorted with this fragment's own compare, which orders by name.
                Collections.sort(countries, PutPhoneNumberDialogFragment.this);
                return countries;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Scans the whole list without stopping, so if several entries match the code ignoring case,
     * the last one sets the label, prefix, wheel position and currentCountry. A null isoCode
     * matches nothing, since equalsIgnoreCase(null) is false.
     */
    private void fetchCountyFromIsoCode(String isoCode) {

        // init country if necessary
        if (countries == null) {
            getAllCountries();
        }

        // get country name
        if (countries != null) {
            for (int j=0; j<countries.size(); j++) {

                Country country = countries.get(j);
                if (country != null && country.getCode() != null && country.getCode().equalsIgnoreCase(isoCode)) {

                    txtCountry.setText(country.getName());

                    String currentCountryCode = country.getCode();

                    // if country available
                    if (currentCountryCode != null) {
                        if (currentCountryCode.trim().length() == 2) {
                            String result = PhoneUtils.prefixFor(currentCountryCode);
                            // Unlike onActivityCreated, a null prefix clears txtCode here instead
                            // of leaving the old text.
                            txtCode.setText(result != null ? result : "");
                        }
                    }

                    wheelView.setCurrentItem(j);
                    currentCountry = countries.get(j);
                }
            }
        }
    }



    @Override
    public int compare(Country lhs, Country rhs) {
        // String.compareTo is case-sensitive and compares UTF-16 code units, so an accented
        // initial sorts after plain letters; for example "Åland" (U+00C5) comes after "Zimbabwe".
        return  lhs.getName().compareTo(rhs.getName());
    }

    private void slideToBottom(final View view) {
        // The animator is shared with initSlideAnimation, so its 1 ms is set back to the default
        // 300 ms.
        view.animate()
                .translationY(view.getHeight())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE is set only when the animation ends, so for those 300 ms the wheel
                        // is still VISIBLE and onClick treats it as open.
                        view.setVisibility(View.GONE);
                    }
                });
    }

    private void initSlideAnimation(final View view) {
        // Moving the wheel down by its measured height over 1 ms hides it almost at once, leaving
        // it in the same lowered, transparent, GONE state slideToBottom ends in, so slideToTop can
        // bring it up from below.
        view.animate()
                .translationY(view.getHeight())
                .alpha(0.0f)
                .setDuration(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.GONE);
                    }
                });
    }

    private void slideToTop(View view) {
        // Made visible and transparent first so it fades in while moving back to translationY 0.
        // setListener(null) drops the GONE listener left on the shared animator, which would
        // otherwise hide the wheel again when this animation ends.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(300)
                .setListener(null);
    }
}
