package app.model2;

import java.util.Date;

public class DateEntry implements Comparable {
	public Date date;      // Startdatum
	public Date endDate;  // Ende Datum
	public Employee employee;
	public String label;

	@Override
	public int compareTo(Object another) {
		//Nach Datum und Name sortieren

		if (another instanceof DateEntry) {
			DateEntry other = (DateEntry) another;
			int res = date.compareTo(other.date);  //Nach Datum
			if (res == 0) {
				return employee.toString().compareTo(other.employee.toString()); // nach Name
			}
			return res;
		}
		return 0;
	}
}
