package app.model2;

public class WorkshopCostCenter {
}
