// Stand-in for the platform's bill entity type: a main entity type with a bill-number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, String billNo) {
        super(name);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
