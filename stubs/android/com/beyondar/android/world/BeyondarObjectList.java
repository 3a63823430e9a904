// Stand-in for BeyondAR class com.beyondar.android.world.BeyondarObjectList: the objects of one
// list type in a World, in the order they were added.
package com.beyondar.android.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BeyondarObjectList implements Iterable<BeyondarObject> {

	private final int mType;
	private final List<BeyondarObject> mObjects = new ArrayList<BeyondarObject>();

	BeyondarObjectList(int type) {
		mType = type;
	}

	void add(BeyondarObject object) {
		mObjects.add(object);
	}

	public int getType() {
		return mType;
	}

	public BeyondarObject get(int index) {
		return mObjects.get(index);
	}

	public int size() {
		return mObjects.size();
	}

	@Override
	public Iterator<BeyondarObject> iterator() {
		return Collections.unmodifiableList(mObjects).iterator();
	}
}
