package com.briverix.vault.core.llm

/**
 * Убирает блок рассуждения `<think>…</think>`, который выдают reasoning-модели, прежде
 * чем написать ответ. Пользователю показывается только ответ.
 *
 * Работает на уже накопленном тексте, поэтому находит и тег, пришедший частями
 * с разных batch'ей. Незакрытый хвост считается ещё идущим рассуждением.
 */
object ThinkingFilter {

    private const val OPEN = "<think>"
    /**
     * The lazy match removes each closed block on its own and keeps any answer text between
     * blocks.
     */
    private val CLOSED = Regex("$OPEN.*?</think>", RegexOption.DOT_MATCHES_ALL)

    fun clean(raw: String): String {
        var text = raw.replace(CLOSED, "")
        val open = text.lastIndexOf(OPEN)
        text = when {
            // Тег открылся, а закрывающего ещё нет — рассуждение продолжается, ответа пока нет.
            open >= 0 -> text.substring(0, open)
            // На границе batch'ей тег мог прийти обрезанно, напр. "<thi" — не показываем остаток.
            else -> {
                val partial = partialOpenAt(text)
                if (partial >= 0) text.substring(0, partial) else text
            }
        }
        // This drops whitespace left behind where a block was removed.
        return text.trimStart()
    }

    /** Позиция хвоста, похожего на начало `<think>`, иначе -1. */
    private fun partialOpenAt(text: String): Int {
        // The longest prefix is tried first, and a full tag is excluded. For example, "answer<th"
        // is cut to "answer".
        for (k in OPEN.length - 1 downTo 1) {
            val start = text.length - k
            if (start >= 0 && text.regionMatches(start, OPEN, 0, k)) return start
        }
        return -1
    }
}
