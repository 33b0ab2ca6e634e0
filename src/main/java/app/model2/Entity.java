/*
 * Generic record with an Android Uri, identifying strings, several timestamps, visibility and
 * state flags, hierarchy ids, a kind code, an amount with its unit and an attached RecordDetails
 * photo. It has no behaviour, so every field is public and starts at its Java default.
 */
package app.model2;

import android.net.Uri;

import java.util.Date;

public class Entity
{
    public Uri uri;
    public String code;
    public String path;
    public String label;
    public String name;
    public String url;
    public Date createdAt;
    public Date updatedAt;
    public Date closedAt;
    public Date dueAt;
    public boolean readOnly;
    public boolean visible;
    public int id;
    public int parentId;
    public boolean active;
    public boolean deleted;
    public boolean hidden;
    public boolean pinned;
    public int level;
    public RecordDetails photo;
    public boolean published;
    public int kind;
    public String unit;
    public double amount;
    public int rowCount;
    public String note;
    public String mime;
}
