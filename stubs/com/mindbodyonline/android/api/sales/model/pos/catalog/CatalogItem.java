/*
 * Stand-in: the sales SDK's pricing option as the catalog sells it: name, sale price, deal and
 * intro-offer flags, the program it pays for and its series terms.
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import com.mindbodyonline.android.api.sales.model.enums.CServiceCategoryType;
import com.mindbodyonline.android.util.api.model.ProgramType;

import java.math.BigDecimal;
import java.util.List;

public class CatalogItem {
    private long id;
    private String name;
    private String type;
    private BigDecimal salePrice;
    private boolean deal;
    private SeriesType seriesType;
    private ProgramType programType;
    private CServiceCategoryType serviceCategoryType;
    private int sessionCount;
    private boolean introOffer;
    private IntroOfferType introOfferType;
    private boolean promotedInConnect;
    private List<ItemMetadataTemplate> metadataTemplates;

    public enum SeriesType {
        None, Count, Time
    }

    public enum IntroOfferType {
        None, NewConsumer
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public boolean isDeal() {
        return deal;
    }

    public SeriesType getSeriesType() {
        return seriesType;
    }

    public ProgramType getProgramTypeEnum() {
        return programType;
    }

    public CServiceCategoryType getServiceCategoryType() {
        return serviceCategoryType;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public boolean isIntroOffer() {
        return introOffer;
    }

    public IntroOfferType getIntroOfferType() {
        return introOfferType;
    }

    public boolean isPromotedInConnect() {
        return promotedInConnect;
    }

    public List<ItemMetadataTemplate> getMetadataTemplates() {
        return metadataTemplates;
    }

    public String getMetadataFromSeriesTemplate(String key) {
        if (metadataTemplates != null) {
            for (ItemMetadataTemplate template : metadataTemplates) {
                if ("Series".equals(template.getTemplateType()) && template.getMetadata() != null) {
                    return template.getMetadata().get(key);
                }
            }
        }
        return null;
    }
}
