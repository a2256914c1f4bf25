/*
 * A notification row persisted through ActiveAndroid's Model, keyed by its time value, which also
 * serves as its id. The JSON constructor lets FastJSONParser fill the columns from a JSON object.
 * After that, only the read flag can change, through setRead. compareTo orders notifications
 * newest first, and getUserimage supplies an "http:" prefix for image paths that lack one.
 */
package com.jallafen.android.common.objects.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;

public class NotificationObject extends Model implements Comparable<NotificationObject>
{
    @Column
    private String awardtext;
    @Column
    private boolean read;
    /**
     * time is both the primary key and the source of the id string, so notifications sharing a
     * time share a key and an id.
     */
    @Column
    @PrimaryKey
    private long time;
    @Column
    private int level;
    @Column
    private String type;
    @Column
    private String userimage;
    @Column
    private String link;
    @Column
    private String string;
    @Column
    private String display;
    @Column
    private String header;
    @Column
    private long user_id;

    public NotificationObject()
    {
        super();
    }

    @Override
    public String getId()
    {
        // For example, a time of 1500 gives the id "1500".
        return String.valueOf(this.time);
    }

    public NotificationObject(JSONObject jsonobj)
    {
        // This runs after Model's implicit no-argument constructor, so base state exists before
        // the parser writes fields.
        new FastJSONParser<NotificationObject>().parse(this, jsonobj);
    }

    public String getAwardtext()
    {
        return awardtext;
    }

    public boolean isRead()
    {
        return read;
    }

    public long getTime()
    {
        return time;
    }

    public int getLevel()
    {
        return level;
    }

    public String getType()
    {
        return type;
    }

    public String getUserimage()
    {
        // Prefixes "http:" only when the path does not already start with it, so "img/a.png"
        // becomes "http:img/a.png"; null is returned as null.
        if (userimage != null && !userimage.startsWith("http:"))
        {
            return "http:" + userimage;
        }
        return userimage;
    }

    public String getLink()
    {
        return link;
    }

    public String getString()
    {
        return string;
    }

    public String getDisplay()
    {
        return display;
    }

    public String getHeader()
    {
        return header;
    }

    public long getUser_id()
    {
        return user_id;
    }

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

        NotificationObject that = (NotificationObject) o;

        if (level != that.level)
        {
            return false;
        }
        if (read != that.read)
        {
            return false;
        }
        if (time != that.time)
        {
            return false;
        }
        if (awardtext != null ? !awardtext.equals(that.awardtext) : that.awardtext != null)
        {
            return false;
        }
        if (display != null ? !display.equals(that.display) : that.display != null)
        {
            return false;
        }
        if (header != null ? !header.equals(that.header) : that.header != null)
        {
            return false;
        }
        if (link != null ? !link.equals(that.link) : that.link != null)
        {
            return false;
        }
        if (string != null ? !string.equals(that.string) : that.string != null)
        {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null)
        {
            return false;
        }
        if (userimage != null ? !userimage.equals(that.userimage) : that.userimage != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same ten fields that equals compares, in a different order, so equal
        // notifications get equal hashes; longs are folded by XOR of their halves.
        int result = awardtext != null ? awardtext.hashCode() : 0;
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + level;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (userimage != null ? userimage.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (display != null ? display.hashCode() : 0);
        result = 31 * result + (header != null ? header.hashCode() : 0);
        return result;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    @Override
    public int compareTo(NotificationObject another)
    {
        // The operands are swapped so larger times sort first: with this.time 100 and another.time
        // 200 the result is positive, which places this after the newer notification.
        return Long.valueOf(another.time).compareTo(this.time);
    }
}
