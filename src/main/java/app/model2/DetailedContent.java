/*
 * Cost-center record with descriptive, dimensional, pricing and workflow fields, built through one
 * constructor that hands the id and kind to CostCenter and copies the other arguments into fields.
 * Several arguments land in fields with different names: the creation date becomes startDate, the
 * expiration date endDate, nameOrLink becomes owner and the description goes into the inherited
 * unit field. Fields the constructor does not set keep Java defaults.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DetailedContent extends CostCenter
{
    public int sortOrder;
    public boolean locked;
    public boolean published;
    public boolean approved;
    public boolean archived;

    public double limit;
    public double length;
    public double width;
    public double height;
    public double average;
    public double weight;
    public double volume;
    public double offset;
    public double discount;
    public int pageCount;
    public int priority;

    public double quantity;
    public double minValue;
    public double maxValue;
    public double price;

    public String category;
    public String manufacturer;
    public String colour;
    public String  material;
    public String finish;

    public String signature;
    public Date signedAt;

    public String supplier;
    public String location;
    public String reference;
    public String remarks;
    public String comment;

    public boolean extended;

    public UUID guid = UUID.fromString("00000000-0000-0000-0000-000000000000");
    public String owner;
    public ArrayList<ProjectRef> lines;
    public int status;
    public Date endDate;
    public Date startDate;
    public Date expiresAt;
    public Date modifiedAt;
    public String title;

    public DetailedContent(String aKind, Integer aContentId, String designation, Date creationDate, String nameOrLink, String aTitle, boolean isPublished, int aStatus, double anAmount, Date expirationDate, boolean isLocked, String aDescription, boolean isActive)
    {
        // The superclass takes the id first and the kind second, the reverse of this constructor's
        // parameter order.
        super( aContentId, aKind );
        name = designation;
        startDate = creationDate;
        title = aTitle;
        published = isPublished;
        owner = nameOrLink;
        status = aStatus;
        quantity = anAmount;
        // The record is marked complete whatever the arguments are.
        complete = true;
        endDate = expirationDate;
        locked = isLocked;
        // The description argument is stored in the inherited unit field, not in remarks or
        // comment.
        unit = aDescription;
        active = isActive;
        guid = UUID.fromString("00000000-0000-0000-0000-000000000000");
        signature = null;
        // signedAt gets the current time even though signature is set to null, so a non-null
        // signedAt does not mean the record was signed.
        signedAt = Calendar.getInstance().getTime();
        // Starts as an empty list so callers can add lines without a null check.
        lines = new ArrayList<>();
    }
}
