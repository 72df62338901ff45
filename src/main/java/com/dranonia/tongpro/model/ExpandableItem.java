/*
 * A tree node for expandable lists that can pass between Android components as a Parcelable. Each
 * item holds a type, id, name and JSON payload, two child lists for hidden and shown children, and
 * expanded and selected flags. Only type, `itemId`, name, the JSON text and `invisibleChildren`
 * are written to a Parcel. After unparcelling, `jsonObject` and `visibleChildren` are therefore
 * null, and `expanded` and `selected` are false.
 */
package com.dranonia.tongpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONObject;

public class ExpandableItem implements Parcelable {
    public int type;
    public String itemId;
    public String name;
    public boolean expanded = false;
    public List<ExpandableItem> invisibleChildren;
    public List<ExpandableItem> visibleChildren;
    public JSONObject jsonObject;
    public String strJsonObj;
    public boolean selected = false;

    /**
     * Leaves every reference field null until `initialize` is called.
     */
    public ExpandableItem() {
    }

    public ExpandableItem(int type, String name, String itemId ) {
        // Starts with an empty `JSONObject`, so `strJsonObj` is "{}" instead of null.
        initialize(type, name, itemId, new JSONObject() );
    }

    public ExpandableItem(int type, String name, String itemId, JSONObject jsonObject) {
        initialize(type, name, itemId, jsonObject);
    }

    protected ExpandableItem(Parcel in) {
        this.type               = in.readInt();
        this.itemId             = in.readString();
        this.name               = in.readString();
        this.strJsonObj         = in.readString();
        // Children are rebuilt recursively with the same `CREATOR`, mirroring `writeTypedList`; a
        // null list written there comes back as null.
        invisibleChildren       = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<ExpandableItem> CREATOR = new Creator<ExpandableItem>() {
        @Override
        public ExpandableItem createFromParcel(Parcel in) {
            return new ExpandableItem(in);
        }

        @Override
        public ExpandableItem[] newArray(int size) {
            return new ExpandableItem[size];
        }
    };

    /**
     * `jsonObject` must not be null because `toString` is called on it. `strJsonObj` is a snapshot
     * and does not follow later edits to `jsonObject`.
     */
    public void initialize( int type, String name, String itemId, JSONObject jsonObject ) {
        this.type        = type;
        this.itemId      = itemId;
        this.name        = name;
        this.jsonObject  = jsonObject;
        this.strJsonObj  = jsonObject.toString();
    }

    public String getItemId() {
        return itemId;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected( boolean isSelected ) {
        this.selected = isSelected;
    }

    @Override
    public String toString() {
        // Prints under the label `ItemExpandVO`; child lists print through their own `toString`,
        // so deep trees give long output.
        return "ItemExpandVO{" +
                "type=" + type +
                ", itemId='" + itemId + '\'' +
                ", name='" + name + '\'' +
                ", isExpand=" + expanded +
                ", invisibleChildren=" + invisibleChildren +
                ", visibleChildren=" + visibleChildren +
                ", jsonObject=" + jsonObject +
                ", strJsonObj='" + strJsonObj + '\'' +
                ", isSelected=" + selected +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly: type, `itemId`, name,
        // `strJsonObj`, then children.
        dest.writeInt(this.type);
        dest.writeString(this.itemId);
        dest.writeString(this.name);
        dest.writeString(this.strJsonObj);

        dest.writeTypedList( invisibleChildren );
    }
}
