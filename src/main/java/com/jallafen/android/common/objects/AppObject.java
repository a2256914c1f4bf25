/*
 * Base persisted record that fills itself from JSON through one shared parser and finds rows of
 * its runtime subclass by uid and name. Identity is the id and name pair, used by equals, hashCode
 * and the combined lookup, while ordering uses name alone. addJson prunes rejected entries, parses
 * the rest into this object, then queues it for a background save.
 */
package com.jallafen.android.common.objects;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.util.NullUtils;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

@Ignore
public class AppObject extends Model implements Serializable, Comparable<AppObject> {

    /**
     * Shared by every instance and subclass; processJson passes the object itself as the target.
     */
    private static Parser<AppObject, JSONObject, JSONArray> parser = new FastJSONParser<>();

    @Column(name = "uid")
    @PrimaryKey
    protected String id;
    @Column
    @IndexedKey
    @PrimaryKey
    protected String name = "unknown";

    public AppObject() {
    }

    public AppObject(JSONObject json) {
        processJson(json);
    }

    protected void processJson(JSONObject object) {
        parser.parse(this, object);
    }

    public String getUId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectByIdAndName() {
        // Queries the table of the runtime class rather than AppObject, so a subclass instance
        // finds rows of its own type.
        return new Select().from((Class<OBJECT_CLASS>) getClass()).where("uid = ? AND name = ?", id, name).executeSingle();
    }

    protected final <T extends Model> List<T> getManyFromCurrentUid(Class<T> classType, String classField) {
        // classField is spliced into the where clause as a column name, so it must name a column
        // of classType; only the uid value is bound as a parameter.
        return new Select().from(classType).where(classField + "=?", getUId()).execute();
    }

    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectById(Object id) {
        return new Select().from((Class<OBJECT_CLASS>) getClass()).where("uid = ?", id).executeSingle();
    }

    public void addJson(JSONObject json) {
        Iterator<String> keysIt = json.keySet().iterator();
        // Builds a copy holding only the entries NullUtils.objectNotNull accepts, so rejected
        // values never reach the parser.
        JSONObject pruneJson = new JSONObject();
        while ( keysIt.hasNext() ) {
            String key = keysIt.next();
            Object value = json.get(key);
            if ( NullUtils.objectNotNull(value) ) {
                pruneJson.put(key, value);
            }
        }
        processJson(pruneJson);
        SingleDBManager.getSharedInstance().addInBackground(this);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;

        AppObject appObject = (AppObject) o;

        if ( id != null ? !id.equals(appObject.id) : appObject.id != null )
            return false;
        if ( name != null ? !name.equals(appObject.name) : appObject.name != null )
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(AppObject another) {
        // Plain String.compareTo on names, so ordering is case-sensitive: "Zebra" sorts before
        // "apple".
        return getName().compareTo(another.getName());
    }

    protected final String deAccent(String str) {
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        // After NFD an accented letter such as "é" is split into "e" plus a combining acute, and
        // removing the combining-mark block leaves "e".
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

}
