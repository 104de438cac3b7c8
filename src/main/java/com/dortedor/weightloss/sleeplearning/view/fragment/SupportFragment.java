/*
 * Shows a two-row support list. Tapping the first row opens a chooser to send an email whose
 * subject and HTML body come from string resources, with a toast if no app can handle it. Tapping
 * the second row opens the store link in a viewer. The adapter builds both rows itself, in the
 * same order as the positions the click handler switches on.
 */
package com.dortedor.weightloss.sleeplearning.view.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortedor.weightloss.sleeplearning.R;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SupportFragment extends Fragment {

    private ListView SupportListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root returns an unattached view; the fragment manager adds it to
        // the container.
        return inflater.inflate(R.layout.fragment_support, null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setTitle(getString(R.string.support));
        }
        initView(view);
    }

    private void initView(View view) {
        SupportListView = (ListView) view.findViewById(R.id.lvSupport);
        SupportListView.setAdapter(new SupportAdapter(getActivity()));
        SupportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                // Positions follow the adapter's order: 0 is the email row and 1 the review row.
                // Any other position does nothing.
                switch (position) {
                    case 0:

                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The body resource is parsed as HTML into styled text, and the
                        // message/html type limits the chooser to apps that accept that type.
                        i.setType("message/html");
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.friend_mail_sub));
                        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.friend_mail_body)));

                        try {
                            getActivity().startActivity(Intent.createChooser(i, "Send mail via..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(),
                                    "There are no email clients installed.",
                                    Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case 1:

                        Intent rateUs = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.playstore_link)));
                        // Unlike the email case, this start has no ActivityNotFoundException
                        // handler.
                        startActivity(rateUs);

                        break;

                }
            }
        });
    }

    /**
     * Row model: a drawable resource id for the icon and the row's title text.
     */
    class SupportDetails {
        public SupportDetails(int imageId, String title) {
            super();
            ImageId = imageId;
            this.title = title;
        }

        int ImageId;
        String title;
    }

    class SupportAdapter extends ArrayAdapter<SupportDetails> {
        Context context;
        ArrayList<SupportDetails> items = new ArrayList<SupportDetails>();

        public SupportAdapter(Context context) {
            // Resource 0 and an empty base list are passed because getCount, getItem and getView
            // are overridden to use items, so the base class's own storage and layout are never
            // used.
            super(context, 0);
            this.context = context;
            SupportDetails emailDetails = new SupportDetails(
                    R.drawable.telll_friend, getString(R.string.email_a_friend));
            items.add(emailDetails);

            SupportDetails reviewDetails = new SupportDetails(R.drawable.like,
                    getString(R.string.leave_a_review));
            items.add(reviewDetails);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SupportDetails getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // A recycled row is reused; inflating with attach false lets the ListView add the row
            // itself.
            if (row == null)
                row = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.support_list_item, parent, false);

            ImageView imageView = (ImageView) row
                    .findViewById(R.id.ivIconSupport);
            // Icon and title are set on every call because a recycled row still shows the previous
            // position's content.
            imageView.setImageResource(items.get(position).ImageId);

            TextView textView = (TextView) row.findViewById(R.id.tvNameSupport);
            textView.setText(items.get(position).title);

            return row;

        }
    }
}
