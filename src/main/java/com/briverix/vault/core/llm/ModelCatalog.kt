/*
 * Holds a fixed list of six model offers, built once when the object is first accessed. Each offer
 * carries a download url, the local fileName, the expected byte size, a quantization label and
 * user-facing description text. The entries appear in ascending sizeBytes order, from 396,704,704
 * up to 5,027,784,288 bytes, though no code sorts them.
 */
package com.briverix.vault.core.llm

/**
 * sizeBytes is a Long because three entries exceed Int.MAX_VALUE of 2,147,483,647, the largest
 * being 5,027,784,288. No fileName equals the last path segment of its url; for qwen25-3b, for
 * example, the url ends in .Q4_K_M.gguf while fileName ends in -Q4_K_M.gguf. The saved name can
 * therefore only come from fileName and cannot be cut from url. Five of the six entries use
 * Q4_K_M. Only the qwen3-8b note states a memory requirement, at least 8 GB of RAM.
 */
object ModelCatalog {

    /**
     * Every id and fileName differs from the others. qwen3-4b and qwen3-4b-q5 come from the same
     * repository and differ only in quantization, so the Q5_K_M entry is larger: 2,889,513,504
     * against 2,497,280,544. Only qwen25-3b has reasoning set to false. The title, parameters and
     * note strings are user-facing Russian text, and parameters writes decimals with a comma, such
     * as "0,6 млрд".
     */
    val offers: List<ModelOffer> = listOf(
        ModelOffer(
            id = "qwen3-0.6b",
            title = "Qwen3 0.6B",
            parameters = "0,6 млрд",
            quant = "Q4_K_M",
            sizeBytes = 396_704_704L,
            url = "https://huggingface.co/example-publisher/example-author_Qwen3-0.6B-abliterated-GGUF/resolve/main/example-author_Qwen3-0.6B-abliterated-Q4_K_M.gguf",
            fileName = "Qwen3-0.6B-abliterated-Q4_K_M.gguf",
            note = "Самая быстрая. Отвечает мгновенно, но путается в длинном разговоре.",
            reasoning = true,
        ),
        ModelOffer(
            id = "qwen3-1.7b",
            title = "Qwen3 1.7B",
            parameters = "1,7 млрд",
            quant = "Q4_K_M",
            sizeBytes = 1_107_408_832L,
            url = "https://huggingface.co/example-publisher/example-author_Qwen3-1.7B-abliterated-GGUF/resolve/main/example-author_Qwen3-1.7B-abliterated-Q4_K_M.gguf",
            fileName = "Qwen3-1.7B-abliterated-Q4_K_M.gguf",
            note = "Быстрая и связная. Разумный минимум для разговора.",
            reasoning = true,
        ),
        ModelOffer(
            id = "qwen25-3b",
            title = "Qwen2.5 3B",
            parameters = "3 млрд",
            quant = "Q4_K_M",
            sizeBytes = 1_929_903_520L,
            url = "https://huggingface.co/example-quantizer/Qwen2.5-3B-Instruct-abliterated-GGUF/resolve/main/Qwen2.5-3B-Instruct-abliterated.Q4_K_M.gguf",
            fileName = "Qwen2.5-3B-Instruct-abliterated-Q4_K_M.gguf",
            note = "Без режима размышлений: отвечает сразу, первый ответ приходит раньше.",
            reasoning = false,
        ),
        ModelOffer(
            id = "qwen3-4b",
            title = "Qwen3 4B",
            parameters = "4 млрд",
            quant = "Q4_K_M",
            sizeBytes = 2_497_280_544L,
            url = "https://huggingface.co/example-publisher/example-author_Qwen3-4B-abliterated-GGUF/resolve/main/example-author_Qwen3-4B-abliterated-Q4_K_M.gguf",
            fileName = "Qwen3-4B-abliterated-Q4_K_M.gguf",
            note = "Середина: заметно умнее младших, ещё терпимая по времени ответа.",
            reasoning = true,
        ),
        ModelOffer(
            id = "qwen3-4b-q5",
            title = "Qwen3 4B, точнее",
            parameters = "4 млрд",
            quant = "Q5_K_M",
            sizeBytes = 2_889_513_504L,
            url = "https://huggingface.co/example-publisher/example-author_Qwen3-4B-abliterated-GGUF/resolve/main/example-author_Qwen3-4B-abliterated-Q5_K_M.gguf",
            fileName = "Qwen3-4B-abliterated-Q5_K_M.gguf",
            note = "Те же веса, огрублённые слабее. Чуть точнее и чуть медленнее.",
            reasoning = true,
        ),
        ModelOffer(
            id = "qwen3-8b",
            title = "Qwen3 8B",
            parameters = "8 млрд",
            quant = "Q4_K_M",
            sizeBytes = 5_027_784_288L,
            url = "https://huggingface.co/example-publisher/example-author_Qwen3-8B-abliterated-GGUF/resolve/main/example-author_Qwen3-8B-abliterated-Q4_K_M.gguf",
            fileName = "Qwen3-8B-abliterated-Q4_K_M.gguf",
            note = "Самая толковая из посильных телефону. Ответа ждать вдвое дольше, чем от 4B; " +
                "нужно не меньше 8 ГБ оперативной памяти.",
            reasoning = true,
        ),
    )
}
