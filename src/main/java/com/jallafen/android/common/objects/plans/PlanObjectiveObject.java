/*
 * A plan objective stored through ActiveAndroid, with name and uid columns and an integer order
 * column. Instances sort by order, while equality and hashing use uid and name together. getId
 * returns a combined "(uid,name)" string, so getUid is the accessor for the uid alone.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;

import java.io.Serializable;

public class PlanObjectiveObject extends Model implements
        Comparable<PlanObjectiveObject>, Serializable {

    @Column
    @PrimaryKey
    private String name;

    @Column(name = "uid")
    @PrimaryKey
    private String id;

    @Column(name = "mOrder")
    private int order;

    public PlanObjectiveObject(String uid, String name, int order) {
        this.name = name;
        this.id = uid;
        this.order = order;
    }

    public PlanObjectiveObject() {

    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        // Combines both fields, e.g. uid "a" with name "b" gives "(a,b)".
        return "(" + id + "," + name + ")";
    }

    public String getUid() {
        return id;
    }

    public void setId(String uid) {
        this.id = uid;
    }

    @Override
    public int compareTo(PlanObjectiveObject another) {
        // Ascending by order; two objectives with the same order compare as 0 even when equals is
        // false.
        return ((Integer) this.order).compareTo(another.order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlanObjectiveObject objective = (PlanObjectiveObject) o;

        if (id != null ? !id.equals(objective.id) : objective.id != null)
            return false;
        if (name != null ? !name.equals(objective.name) : objective.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objectives have equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
