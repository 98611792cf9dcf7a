package co.valleto.app

/**
 * The date a mail list shows: the time for today's mail ("2024-05-02 10:30:00" gives "10:30" on
 * that day), the day for older mail ("2024-05-02").
 */
fun mailDate(value: String): String =
    if (value.take(10) == today()) value.drop(11).take(5) else value.take(10)
