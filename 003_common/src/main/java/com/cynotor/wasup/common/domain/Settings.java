/*
 * Stores one configurable setting as a database row: a named property and its string value, filed
 * under a main and optional sub category with display labels and an optional group index. The row
 * also carries metadata for presenting and checking the value: a type name, enum choices, a
 * required flag, numeric bounds, a tooltip and a placeholder. The @Where clause leaves out of
 * every entity load any row whose delete_yn column is not 'N'. In the generated API model every
 * field except value is hidden.
 */
package com.cynotor.wasup.common.domain;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Where;

/**
 * Hibernate adds this clause to queries and collection loads for this entity, so rows marked with
 * anything other than 'N' are invisible through it; the delete_yn column is not declared in this
 * class.
 */
@Entity
@Where(clause = "delete_yn='N'")
public class Settings extends AuditBaseDomain {

    /*****************************************
     * Fields
     *****************************************/
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "settings_generator")
    @GenericGenerator(name = "settings_generator", strategy = "native")
    @ApiModelProperty(hidden = true)
    private Long id;

    /**
     * Required; together with mainLabel it forms the top-level grouping of a setting.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 1, hidden = true)
    private String mainCategory;

    @Column(nullable = false)
    @ApiModelProperty(position = 2, hidden = true)
    private String mainLabel;

    /**
     * Optional second level of grouping; null means the setting sits directly under its main
     * category.
     */
    @Column
    @ApiModelProperty(position = 3, hidden = true)
    private String subCategory;

    @Column
    @ApiModelProperty(position = 4, hidden = true)
    private String subLabel;

    /**
     * Nullable grouping index; nothing in this class orders or validates it.
     */
    @Column
    @ApiModelProperty(position = 5, hidden = true)
    private Long groupIdx;

    /**
     * Required key of the setting within its category.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 6, hidden = true)
    private String property;

    /**
     * The value is kept as a String whatever the type field says, so numeric or enum settings must
     * be parsed by callers. It is the only field without hidden = true, so it is the only one
     * shown in the API model.
     */
    @Column
    @ApiModelProperty(position = 7)
    private String value;

    /**
     * Required type name; no code in this class reads it to convert or check value.
     */
    @Column(nullable = false)
    @ApiModelProperty(position = 8, hidden = true)
    private String type;

    @ApiModelProperty(position = 9, hidden = true)
    private String enumValues;

    @Column
    @ApiModelProperty(position = 10, hidden = true)
    private String tooltip;

    @Column(length = 1, nullable = false)
    @ColumnDefault("'N'")
    @ApiModelProperty(position = 11, hidden = true)
    private String requiredYn;

    /**
     * Optional lower bound, kept as a Long; nothing here checks value against it or checks it
     * against maxValue.
     */
    @Column
    @ApiModelProperty(position = 12, hidden = true)
    private Long minValue;

    @Column
    @ApiModelProperty(position = 13, hidden = true)
    private Long maxValue;

    @Column
    @ApiModelProperty(position = 14, hidden = true)
    private String placeholder;

    /*****************************************
     * Public methods
     *****************************************/

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public void setMainCategory(String mainCategory) {
        this.mainCategory = mainCategory;
    }

    public String getMainLabel() {
        return mainLabel;
    }

    public void setMainLabel(String mainLabel) {
        this.mainLabel = mainLabel;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getSubLabel() {
        return subLabel;
    }

    public void setSubLabel(String subLabel) {
        this.subLabel = subLabel;
    }

    public Long getGroupIdx() {
        return groupIdx;
    }

    public void setGroupIdx(Long groupIdx) {
        this.groupIdx = groupIdx;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(String enumValues) {
        this.enumValues = enumValues;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getRequiredYn() {
        return requiredYn;
    }

    public void setRequiredYn(String requiredYn) {
        this.requiredYn = requiredYn;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Prints only this class's own fields; audit fields from the superclass are not included.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "id=" + id +
                ", mainCategory='" + mainCategory + '\'' +
                ", mainLabel='" + mainLabel + '\'' +
                ", subCategory='" + subCategory + '\'' +
                ", subLabel='" + subLabel + '\'' +
                ", groupIdx=" + groupIdx +
                ", property='" + property + '\'' +
                ", value='" + value + '\'' +
                ", type='" + type + '\'' +
                ", enumValues='" + enumValues + '\'' +
                ", tooltip='" + tooltip + '\'' +
                ", requiredYn='" + requiredYn + '\'' +
                ", minValue=" + minValue +
                ", maxValue=" + maxValue +
                ", placeholder='" + placeholder + '\'' +
                '}';
    }

}
