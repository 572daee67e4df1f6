/*
 * Holds one placed form field of a document: its page, box coordinates, type, owner and validation
 * options, filled from a JSON object or set directly through public fields. The type string drives
 * most predicates: password and image fields count as invisible, and the JSON constructor stops
 * reading early for them. Instances sort in reading order by page and row and are equal when page
 * and coordinates match, so other properties play no part in sets or maps.
 */
package com.dorsatec.signature;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.remote.RemoteCompatible;
import com.dorsatec.utils.JSON;
import com.dorsatec.utils.Utils;

@RemoteCompatible
public class SignatureField implements Comparable<SignatureField> {
    public Float pointX;
    public Float pointY;
    public Float pointHeight;
    public Float pointWidth;
    public int page;
    public String font;
    public String headerFont;
    public String columns;
    public String name;
    public String fieldName;
    public String userType;
    public String email;
    public String source;
    public String img;
    public String id;
    public String value;
    public String values;
    @Exclude
    public JSON json;
    public String type;
    public boolean resizable = true;
    public boolean draggable = true;
    public boolean required = true;
    public boolean editable = true;
    public boolean disabled = false;
    public Boolean serverSide;
    public String reason;
    public boolean reasonRequired;
    public boolean addTimestamp;
    public boolean isMultiLine = false;
    public String reasonList = "Approved,Denied";
    public String regex;
    public Integer threshold;
    public String format;
    public String subType;
    public String label;
    public String url;
    public String listName;
    public String dataSourceName;
    public Integer tab;
    public String custom;
    public String customProperties;
    public String ip;
    public String timestamp;
    public String user;

    public SignatureField() {
    }

    /**
     * Password fields keep only type and value, and image fields also their id; every other type
     * reads all the properties below.
     */
    public SignatureField(JSON sig) {
        this.json = sig;
        this.type = sig.getString("type");
        this.value = sig.getString("value");
        if (isPassword()) {
            return;
        }
        if (isImage()) {
            id = sig.getString("id");
            return;
        }
        pointX = sig.getFloat("pointX");
        pointY = sig.getFloat("pointY");
        pointHeight = sig.getFloat("pointHeight");
        pointWidth = sig.getFloat("pointWidth");
        headerFont = sig.getString("headerFont");
        columns = sig.getString("columns");
        font = sig.getString("font");
        page = sig.getInt("page");
        email = sig.getString("email");
        name = Utils.trim(sig.getString("name")); // only the name is trimmed
        fieldName = sig.getString("fieldName");
        id = sig.getString("id");
        source = sig.getString("source");
        img = sig.getString("img");
        // Flags parse as true only for the text "true" in any case, so a missing key yields false
        // and overrides the field defaults, such as required.
        required = "true".equalsIgnoreCase(sig.getString("required"));
        disabled = "true".equalsIgnoreCase(sig.getString("disabled"));
        userType = sig.getString("userType");
        values = sig.getString("values");
        threshold = sig.getInt("threshold");
        regex = sig.getString("regex");
        format = sig.getString("format");
        reasonRequired = "true".equalsIgnoreCase(sig.getString("reasonRequired"));
        addTimestamp = "true".equalsIgnoreCase(sig.getString("addTimestamp"));
        serverSide = "true".equalsIgnoreCase(sig.getString("serverSide"));
        // This replaces the "Approved,Denied" default with whatever the JSON holds, so that
        // default survives only for password and image fields or the no-arg constructor.
        reasonList = sig.getString("reasonList");
        isMultiLine = "true".equalsIgnoreCase(sig.getString("isMultiLine"));
        this.reason = sig.getString("reason");
        subType = sig.getString("subType");
        label = sig.getString("label");
        url = sig.getString("url");
        listName = sig.getString("listName");
        custom = sig.getString("custom");
        customProperties =  sig.getString("customProperties");
        dataSourceName = sig.getString("dataSourceName");
        user = sig.getString("user");
        ip = sig.getString("ip");
        timestamp = sig.getString("timestamp");
        reason = sig.getString("reason");
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return Utils.trim(name);
    }

    /**
     * An empty name, or the words Anyone or Anybody in any case, mark a field that any signer may
     * fill.
     */
    public boolean isAnybody() {
        return Utils.isEmpty(name) || "Anyone".equalsIgnoreCase(name) || "Anybody".equalsIgnoreCase(name);
    }

    public boolean isEmpty() {
        // Checkbox, password and image fields never count as empty; other fields do when their
        // value is empty and no image is set.
        return Utils.isEmpty(value) && img == null && isVisible() && !"checkbox".equals(type);
    }

    public boolean isPassword() {
        return "password".equals(type);
    }

    public boolean isVisible() {
        return !isPassword() && !isImage();
    }

    public boolean isHidden() {
        return "hidden".equals(type);
    }

    public boolean isImage() { return "image".equals(type); }

    public boolean isDynamic() {
        return "dynamic".equals(type);
    }

    @Override
    public String toString() {
        return "Field["
                + getLabel()
                + ":"
                + page
                + ":"
                + Utils.format(pointX)
                + ","
                + Utils.format(pointY)
                + "="
                + Utils.format(pointWidth)
                + "x"
                + Utils.format(pointHeight)
                + (disabled ? " disabled " : "")
                + (isRequired() ? " required " : "")
                + (isEmpty() ? " empty " : "")
                +  (isReadOnly() ? " read only " : "")
                + "]";
    }

    public String getLabel() {
        return Utils.def(fieldName, id);
    }

    public boolean isCurrentUsersField(DocumentModel doc) {
        User user = doc.getSession().getUser();
        // isAnybody is tested first and covers an empty name; otherwise the session user matches
        // by name ignoring case, or the field names the {Creator} placeholder and the session user
        // equals the document's creator.
        return isAnybody() || user.getName().equalsIgnoreCase(name) ||
                (name.equalsIgnoreCase("{Creator}") && (user.equals(doc.getCreatedBy())));
    }

    @Override
    public int compareTo(SignatureField o) {
        // A field without coordinates sorts before any other, including another field without
        // coordinates.
        if (pointX == null || pointY == null) return -1;
        if (o.pointX == null || o.pointY == null) return 1;
        // Fields sort by page, then top to bottom by descending pointY, treating rows within one
        // unit as a single line ordered by pointX: on one page, y 500 and 499.5 compare by x,
        // while y 500 comes before y 480.
        if (o.page == page) {
            if (Math.abs(pointY - o.pointY) < 1) {
                return pointX.compareTo(o.pointX);
            } else {
                return o.pointY.compareTo(pointY);
            }
        } else {
            return Integer.compare(page, o.page);
        }
    }

    public boolean isRequired() {
        // Disabled, hidden and label fields are never required, whatever the required flag says.
        return !disabled && !isHidden() && !"label".equalsIgnoreCase(type) && required;
    }

    public boolean isReadOnly() {
        return disabled || !editable;
    }

    public boolean isAcroField() {
        return "acrofield".equals(source);
    }

    /**
     * Every type except signature and dynamic counts, including password and image fields.
     */
    public boolean isUserField() {
        return !"signature".equals(type) && !isDynamic();
    }

    public boolean isSignatureField() {
        return "signature".equals(type);
    }

    protected boolean isSelected(String val, String label) {
        return val != null && val.equalsIgnoreCase(label);
    }

    protected boolean isChecked(String val) {
        // Accepts true, yes, y, t or x in any case; null or any other text is unchecked.
        return val != null && (val.equalsIgnoreCase("true") ||
                val.equalsIgnoreCase("yes") ||
                val.equalsIgnoreCase("y") ||
                val.equalsIgnoreCase("t") ||
                val.equalsIgnoreCase("x"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SignatureField)) return false;

        SignatureField that = (SignatureField) o;

        // Equality uses only page and coordinates, so two fields with different names at one spot
        // are equal; hashCode below mixes the same three values to stay consistent.
        if (page != that.page) return false;
        if (pointX != null ? !pointX.equals(that.pointX) : that.pointX != null) return false;
        return pointY != null ? pointY.equals(that.pointY) : that.pointY == null;

    }

    @Override
    public int hashCode() {
        int result = pointX != null ? pointX.hashCode() : 0;
        result = 31 * result + (pointY != null ? pointY.hashCode() : 0);
        result = 31 * result + page;
        return result;
    }
}
