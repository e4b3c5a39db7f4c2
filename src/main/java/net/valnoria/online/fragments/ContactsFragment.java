/*
 * Shows a contact screen with a zoomable address map, phone entries whose view tags carry a type
 * prefix and a number, and e-mail entries that open a mail chooser. Tapping a mobile number stores
 * it in mPhoneCallNumber and asks the host for the call permission; onPermissionGranted later
 * reads that stored number to place the call, so the tap must come before the callback. Pager
 * swiping is switched off while this screen is created or visible and turned back on when it is
 * hidden or its view is destroyed.
 */
package net.valnoria.online.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.valnoria.online.R;

public class ContactsFragment extends BaseFragment {

    /**
     * Holds the last tapped number across the gap between the click and the permission callback.
     */
    private static class PhoneCallNumber {
        private byte mType;
        private String mNumber;
        void setTypeAndNumber(byte type, String number) {
            mType = type;
            mNumber = number;
        }
        byte getType() {
            return mType;
        }
        String getNumber() {
            return mNumber;
        }
    }

    private class PhoneCallStarter implements View.OnClickListener {

        private static final int NUMBER_TYPE_UNKNOWN = 0;
        private static final int NUMBER_TYPE_CITY = 1;
        static final int NUMBER_TYPE_MOBILE = 2;
        private static final int NUMBER_TYPE_NADOFON = 3;

        private byte mNumberType;
        private String mNumber;

        /**
         * The first three letters of the tag choose the type and everything from the fifth
         * character on is the number, so a tag "mob 5550101" yields the mobile type and "5550101".
         * An unknown prefix returns early and leaves mNumber null.
         */
        PhoneCallStarter(String tag) {
            switch(tag.substring(0,3)) {
                case "cit":
                    mNumberType = NUMBER_TYPE_CITY;
                    break;
                case "mob":
                    mNumberType = NUMBER_TYPE_MOBILE;
                    break;
                case "nad":
                    mNumberType = NUMBER_TYPE_NADOFON;
                    break;
                default:
                    mNumberType = NUMBER_TYPE_UNKNOWN;
                    return;
            }
            mNumber = tag.substring(4);
        }

        @Override
        public void onClick(View v) {
            // Only mobile-type entries act on a tap.
            if(NUMBER_TYPE_MOBILE==mNumberType) {
                mPhoneCallNumber.setTypeAndNumber(mNumberType, mNumber);
                mListener.getPhoneCallPermission(ContactsFragment.this); // when granted, Fragment may call a number
            }
        }
    }

    private class EmailStarter implements View.OnClickListener {

        private String mEmail;
        EmailStarter (String email) {
            mEmail = email;
        }

        @Override
        public void onClick(View v) {

            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle e-mail, and
            // the subject and body come from string resources.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mEmail, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
            startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_title)));

        }
    }

    private SubsamplingScaleImageView mAddressMapImageView;

    private PhoneCallNumber mPhoneCallNumber = new PhoneCallNumber(); // used in permission callback
                                                                  //to pass the number in phone call intent

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);

        mAddressMapImageView = v.findViewById(R.id.address_image);
        // The full map is given with its pixel size of 1110x750, along with a small preview image
        // that the library shows while the full one loads.
        mAddressMapImageView.setImage(ImageSource.resource(R.drawable.map1110x750).dimensions(1110, 750),
                ImageSource.resource(R.drawable.map320x216));

        int[] phoneId = { R.id.phone_city, R.id.phone_mobile1, R.id.phone_mobile2, R.id.phone_nadofon };
        TextView phone;
        String tag;
        for(int i=0; i<phoneId.length; ++i) {
            phone = v.findViewById(phoneId[i]);
            tag = phone.getTag().toString();
            // An entry with an empty tag keeps its default colour and gets no listener.
            if(!tag.isEmpty()) {
                phone.setTextColor(getResources().getColor(R.color.colorPrimary));
                phone.setOnClickListener(new PhoneCallStarter(tag));
            }
        }

        int[] emailId = { R.id.email1, R.id.email2, R.id.email3, R.id.email4 };
        TextView email;
        for(int i=0; i<emailId.length; ++i) {
            email = v.findViewById(emailId[i]);
            String emailAddress = email.getText().toString();
            // The address is read from the entry's visible text, so an empty entry stays plain and
            // gets no listener.
            if(!emailAddress.isEmpty()) {
                email.setTextColor(getResources().getColor(R.color.colorPrimary));
                email.setOnClickListener(new EmailStarter(emailAddress));
            }
        }

        if(mListener!=null) mListener.setPagingEnabled(false);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mListener!=null) mListener.setPagingEnabled(true);
        // recycle() frees the map's bitmaps together with the view, and the next onCreateView sets
        // the image again.
        mAddressMapImageView.recycle();
    }

    @Override
    public void onPermissionGranted(String permission) {
        // The stored type and number are checked again because a grant can arrive without a
        // preceding mobile tap, when the type still holds its default of zero.
        if(PhoneCallStarter.NUMBER_TYPE_MOBILE==mPhoneCallNumber.getType()
                && mPhoneCallNumber.getNumber()!=null)
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + mPhoneCallNumber.getNumber()));
            startActivity(callIntent);
        }
        catch(SecurityException e) {
            Log.e("MOB_CAB", "Couldn't make a call: " + e.getMessage());
        }
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        super.onVisibilityChange(isVisible);
        if(mListener!=null) mListener.setPagingEnabled(!isVisible);
    }

}
