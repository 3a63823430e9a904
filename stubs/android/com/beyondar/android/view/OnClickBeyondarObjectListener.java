// Stand-in for BeyondAR interface com.beyondar.android.view.OnClickBeyondarObjectListener:
// told which AR objects were tapped.
package com.beyondar.android.view;

import com.beyondar.android.world.BeyondarObject;

import java.util.ArrayList;

public interface OnClickBeyondarObjectListener {

	void onClickBeyondarObject(ArrayList<BeyondarObject> beyondarObjects);
}
