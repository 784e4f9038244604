package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.i18n.I18nSource

/**
 * The texts of the rvm client: the BB2 texts, which it shares with its siblings (RLG and VKU
 * change only the support contacts, and rvm has none of its own).
 */
internal class RVMI18nSource : I18nSource {
  /**
   * A new BB2I18nSource is built per instance, giving exactly the BB2 texts.
   */
  override val translations = BB2I18nSource().translations
}
