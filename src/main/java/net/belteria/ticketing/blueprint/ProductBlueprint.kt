package net.belteria.ticketing.blueprint

/** What a product and its child products share in a product list. */
abstract class ProductBlueprint {
    /**
     * Every field may be null except jpOnly, which must always be set.
     */
    abstract val efaId: String?
    abstract val description: Map<String, String>?
    abstract val name: String?
    abstract val shortDescription: Map<String, String>?
    abstract val jpOnly: Boolean
}
