package app.model;

import app.model2.EmployeeEntry;
import app.model2.PlanningEntry;
import state.AppState;

/**
 * A row of the per-employee hours list of a performance type (BAS): the employee's entry of the current recording,
 * the hours he worked on the construction project, and the hours booked to the performance type.
 */
public class EmployeeRow {

    /** Row id for the list: the employee's id. */
    public long rowId;
    public int employeeId;
    /** The performance type (Leistungsart) code the row books to. */
    public Integer code;

    private final InfoViews item = new InfoViews();

    /**
     * @param employeeId   the employee
     * @param projectId    the construction project (cost centre) whose hours are distributed
     * @param code         the performance type code
     */
    public EmployeeRow(int employeeId, int projectId, Integer code) {
        this.employeeId = employeeId;
        // The employee id doubles as row id, so the rows of one employee share one id.
        this.rowId = employeeId;
        this.code = code;
        item.id = projectId;
        // Without a current recording the plan stays null and the total stays 0.
        if (AppState.recording != null) {
            item.plan = (EmployeeEntry) AppState.recording.getEntries().findById(employeeId);
        }
        if (item.plan != null) {
            for (PlanningEntry workDay : item.plan.workItems) {
                // Only work days on this project whose type is "le", in any case, count; entries
                // without category or type are skipped.
                if (workDay.category != null && workDay.category.getId() == projectId
                        && workDay.type != null && workDay.type.equalsIgnoreCase("le")) {
                    // Hours of several matching work days add up.
                    item.total += workDay.computeWorkHours();
                }
            }
        }
    }

    /**
     * @return the row's views and amounts (employee entry, booked segment, total hours)
     */
    public InfoViews getItem() {
        return item;
    }
}
