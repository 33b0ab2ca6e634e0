/*
 * Describes a project reference with number, name, code, parent id and hidden and archived flags.
 * Identity is the pair of projectId and number, and toString puts number or name first according
 * to a setting.
 */
package app.model2;

import java.util.Objects;

import state.AppState;

public class ProjectRef {

    public Integer projectId;
    public Integer number;
    public String name;
    public String code;
    /**
     * Starts at 0 and is not set by the constructor.
     */
    public Integer sortIndex = 0;
    public Integer parentId;
    public boolean hidden;
    public boolean archived;

    public ProjectRef(Integer projectId, Integer number, String name, String code, Integer parentId, boolean archived, boolean hidden) {
        this.projectId = projectId;
        this.number = number;
        this.name = name;
        this.code = code;
        this.hidden = hidden;
        this.archived = archived;
        this.parentId = parentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ProjectRef that = (ProjectRef) obj;
        // Only projectId and number matter here, and hashCode hashes the same two fields, so equal
        // references share a hash.
        return projectId.equals(that.projectId) && number.equals(that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, number);
    }

    @Override
    public String toString() {
        // With isSortGeraetByNumber on, number 12 and name Main give "12, Main"; otherwise "Main,
        // 12".
        if (AppState.getSettings().isSortGeraetByNumber()) {
            return number + ", " + name;
        } else {
            return name + ", " + number;
        }
    }
}
