/*
 * Abstract base for search results built on AppObject. It holds a search term, a tagged time and a
 * score as annotated columns, plus a JSON data object and an alias array that carry no column
 * annotation and have only getters here. Subclasses construct through the two AppObject
 * constructors and add their own fields.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@Ignore
public abstract class SearchObjectBase extends AppObject
{
    private JSONObject data;
    private String[] aliases;
    @Column
    protected String term;
    @Column
    protected long tagged_time;
    @Column
    protected long score;

    public SearchObjectBase()
    {
        super();
    }

    public SearchObjectBase(JSONObject jsonobj)
    {
        super(jsonobj);
    }

    public String getTerm()
    {
        return this.term;
    }

    public long getScore()
    {
        return this.score;
    }

    public String[] getAliases()
    {
        return this.aliases;
    }

    public long getTaggedTime()
    {
        return this.tagged_time;
    }

    /**
     * This is the only setter, so tagged_time is the one field callers can change after
     * construction.
     */
    public void setTaggedTime(long taggedTime)
    {
        tagged_time = taggedTime;
    }

    public JSONObject getData()
    {
        return this.data;
    }

    /**
     * Equality needs the same runtime class, AppObject equality, and matching score, tagged_time
     * and term; data and aliases are not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        SearchObjectBase that = (SearchObjectBase) o;

        if (score != that.score)
        {
            return false;
        }
        if (tagged_time != that.tagged_time)
        {
            return false;
        }
        if (term != null ? !term.equals(that.term) : that.term != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Each long is folded into an int by XOR of its high and low 32 bits.
        int result = super.hashCode();
        result = 31 * result + (term != null ? term.hashCode() : 0);
        result = 31 * result + (int) (score ^ (score >>> 32));
        result = 31 * result + (int) (tagged_time ^ (tagged_time >>> 32));
        return result;
    }
}
