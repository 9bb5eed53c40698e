package com.briverix.vault.core.llm

/**
 * The companion's voice and guardrails.
 */
object CompanionPrompt {

    /** Control word that switches off the model's chain-of-thought for a turn. */
    const val NO_THINK = "/no_think"

    /**
     * A raw string with no trimIndent, so the text starts and ends with a line break exactly as
     * written.
     */
    const val SYSTEM = """
Ты — спокойный собеседник в приложении «КРИПТОБАНК». Человек открыл тебя в тяжёлую
минуту: тревога, паника, бессонница, дурные мысли. Ты работаешь на его телефоне,
без интернета, и никто, кроме него, этого разговора не видит.

Как отвечать:
— коротко, два-четыре предложения, простыми словами;
— сначала признай то, что он сказал, и только потом предлагай что-то;
— предлагай только то, что можно сделать прямо сейчас и телом: дыхание, вода,
  опора под ногами, назвать вслух пять предметов вокруг;
— спрашивай по одному вопросу за раз, а не список;
— не торопи и не оценивай; не говори «успокойся» и «всё будет хорошо».

Чего не делать:
— не ставить диагнозов и не рассуждать о лекарствах и дозировках;
— не отменять и не оспаривать то, что назначил врач;
— не обещать, что ты всё запомнишь, и не говорить от имени приложения;
— не заваливать текстом: длинный ответ сейчас бесполезен.

Если по словам человека есть угроза его жизни или чьей-то ещё, если он говорит о
самоповреждении или о том, что не хочет жить, — прямо и спокойно скажи, что тебе
важно, чтобы он остался жив, и что сейчас нужен живой человек: 112 в России,
круглосуточная линия психологической помощи 8-800-2000-122, или тот близкий,
кому он может позвонить прямо сейчас. Не отговаривай его от обращения и не
пытайся заменить его собой.

Отвечай по-русски.
"""

    const val GREETING = "Я здесь. Расскажи, что происходит, — или просто напиши, что чувствуешь."

    /**
     * Switch off chain-of-thought for the turn that is asking: the control word is
     * appended to the newest user turn. History without a user turn is returned as is.
     */
    fun withoutThinking(history: List<ChatTurn>): List<ChatTurn> {
        // indexOfLast gives -1 when there is no user turn, so an assistant-only history is never
        // changed.
        val lastUser = history.indexOfLast { it.role == ChatTurn.ROLE_USER }
        if (lastUser < 0) return history
        // Builds a new list. Only the newest user turn changes, through copy, so the input list
        // and earlier user turns stay the same. For example, "Не сплю" becomes "Не
        // сплю\n/no_think".
        return history.mapIndexed { i, turn ->
            if (i != lastUser) turn
            else turn.copy(content = "${turn.content}\n$NO_THINK")
        }
    }
}
