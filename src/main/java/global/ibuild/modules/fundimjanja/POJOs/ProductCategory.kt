package global.ibuild.modules.fundimjanja.POJOs

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * One category of the product search, grouping its products for the expandable category list;
 * the category name is the group's title.
 */
class ProductCategory(val category: String?, items: List<ProductChild>) : ExpandableGroup<ProductChild>(category, items)
