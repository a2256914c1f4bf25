/*
 * Represents a user in search results, adding a slug and an image path to SearchObjectBase. It is
 * filled either from JSON, where parseField reads the nested "data" field, or from a
 * UserInfoObject. Both paths store the image without its "http:" scheme, and getImage adds the
 * scheme back.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

public class UserObject extends SearchObjectBase implements FieldParsible
{
    public UserObject()
    {
        super();
    }

    public UserObject(JSONObject jsonobj)
    {
        super(jsonobj);
    }

    public UserObject(UserInfoObject user)
    {
        this.slug = user.getNickname();
        // Every "http:" is stripped so the stored path matches the scheme-less form that getImage
        // prefixes again.
        this.image = user.getProfile_image().replace("http:", "");
        this.id = String.valueOf(user.getId());
    }

    @Column
    private String slug;
    @Column
    private String image;

    @Override
    public boolean parseField(String key, Setter setter, Object value)
    {
        // Returns true only for the "data" key with a JSONObject value, even when reading slug or
        // image fails; any other key returns false.
        boolean parseAll = false;
        if (key.equals("data") && value instanceof JSONObject)
        {
            JSONObject data = (JSONObject) value;
            try
            {
                JSONObject jsonobj = data.getJSONObject("json");
                this.slug = jsonobj.getString("slug");
                this.image = jsonobj.getString("image");
            }
            catch (Throwable t)
            {
                // Any failure while reading the nested "json" object is logged at debug level and
                // swallowed, which can leave slug and image unset.
                FZLog.d("UserObject", t.getMessage());
            }

            parseAll = true;
        }

        return parseAll;
    }

    public String getSlug()
    {
        return this.slug;
    }

    public String getImage()
    {
        // Swaps every "thumb" in the path for "profile" and prefixes "http:", so "a/thumb/b.jpg"
        // becomes "http:a/profile/b.jpg"; a null or empty image yields just "http:".
        if (StringUtils.stringNotNullOrEmpty(image))
        {
            return "http:" + this.image.replace("thumb", "profile");
        }
        else
        {
            return "http:";
        }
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
        if (!super.equals(o))
        {
            return false;
        }

        UserObject that = (UserObject) o;

        // Image and slug are added to the base class comparison, and hashCode folds in the same
        // two fields.
        if (image != null ? !image.equals(that.image) : that.image != null)
        {
            return false;
        }
        if (slug != null ? !slug.equals(that.slug) : that.slug != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        return result;
    }
}
