/*
 * Holds a voucher's amounts, ids, limits and text fields. The no-argument constructor keeps every
 * default, while the project and period constructor numbers the new voucher and builds its code.
 */
package app.model2;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import state.AppState;

public class Voucher {

    public int id = -1;
    public int itemCount = 0;
    public double netAmount = 0;
    public double grossAmount = 0;
    public int customerId = 0;
    public int supplierId = 0;
    public double taxAmount = 0;
    public int groupId = 0;
    public int periodId = 0;
    public boolean active = true;
    public int priority = 0;
    public int projectId;
    public double minValue = 0;
    public double maxValue = 0;
    public double totalAmount = 0;
    public String title;
    public String description;
    public String code;
    public String number;
    public Date date;
    public String type;

    public Voucher() {
    }

    /**
     * The number is the count of existing vouchers for this project and period plus one, padded to
     * at least three digits, so 4 existing vouchers give "005". The code joins "AV.", the start
     * date of the period's timesheet record as yyyyMMdd, the configured employee id and that
     * number with underscores, for example "AV.<day>_7_005". The type is set to "P".
     */
    public Voucher(int projectId, int periodId) {
        this.projectId = projectId;
        this.periodId = periodId;
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(3);
        number =  nf.format(AppState.getDatabase().countVouchers(this.projectId, this.periodId) + 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String day = sdf.format(AppState.getDatabase().findTimesheetRecord(this.periodId).getStartDate());
        code = "AV." + day + "_" + String.valueOf(AppState.getSettings().getEmployeeId()) + "_" + number;
        type = "P";
    }

}
