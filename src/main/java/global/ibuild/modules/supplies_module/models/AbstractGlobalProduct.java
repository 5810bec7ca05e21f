package global.ibuild.modules.supplies_module.models;

import global.ibuild.libraries.Currency;
import global.ibuild.libraries.CurrencyQuantity;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.math.BigDecimal;

/**
 * A product line of a bill of quantities: the product, its unit of measurement, the quantity and
 * the unit cost (as sent, in canonical units, and as a currency amount). The id type differs by
 * where the line comes from.
 */
public abstract class AbstractGlobalProduct<I extends ID> implements DisplayableItem {
    private I id;
    private String name;
    private String unitOfMeasurement;
    private Double quantity;
    private Currency currency;
    private BigDecimal unitCost;
    private Double canonicalUnitCost;
    private CurrencyQuantity unitCostQuantity;

    public I getId() {
        return id;
    }

    public void setId(I id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitOfMeasurement() {
        return unitOfMeasurement;
    }

    public void setUnitOfMeasurement(String unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public BigDecimal getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(BigDecimal unitCost) {
        this.unitCost = unitCost;
    }

    public Double getCanonicalUnitCost() {
        return canonicalUnitCost;
    }

    public void setCanonicalUnitCost(Double canonicalUnitCost) {
        this.canonicalUnitCost = canonicalUnitCost;
    }

    public CurrencyQuantity getUnitCostQuantity() {
        return unitCostQuantity;
    }

    public void setUnitCostQuantity(CurrencyQuantity unitCostQuantity) {
        this.unitCostQuantity = unitCostQuantity;
    }
}
