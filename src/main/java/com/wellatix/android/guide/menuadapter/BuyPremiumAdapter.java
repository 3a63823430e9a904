/*
 * Builds the rows of the premium purchase dialog by showing each string next to a button image.
 * One row is drawn differently from the rest: row 1 normally, or row 2 for a container app. That
 * row gets the second button drawable and gray text.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import java.util.List;

public class BuyPremiumAdapter extends ArrayAdapter<String> {

    Context context;
    boolean isContainerApp = false;

    public BuyPremiumAdapter(Context context, int resource, List<String> objects, boolean containerApp) {
        super(context, resource, objects);
        this.context = context;
        isContainerApp = containerApp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // The recycled row is reused as is; both branches below reset the image and color, so no
        // earlier style is left over.
        if (convertView != null)
            view = convertView;
        else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.buy_premium_dialog_entry, parent, false);
        }

        TextView buyPremiumTextView = (TextView)view.findViewById(R.id.buyPremiumTextView);
        buyPremiumTextView.setText(getItem(position));
        ImageView button = (ImageView)view.findViewById(R.id.wellatix_button);
        // The isContainerApp flag moves the special row from position 1 to position 2.
        if ((isContainerApp == false && position == 1)
                || (isContainerApp == true && position == 2)) {
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.wellatix_botton_2));
            buyPremiumTextView.setTextColor(Color.GRAY);
        } else {
            button.setImageDrawable(context.getResources().getDrawable(R.drawable.wellatix_botton_1));
            buyPremiumTextView.setTextColor(Color.WHITE);
        }


        return view;
    }
}
