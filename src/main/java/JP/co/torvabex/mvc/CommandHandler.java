package JP.co.torvabex.mvc;

import java.util.Properties;

/**
 * コマンド定義ファイル(*.commands)から読み込んだコマンド定義を保持する
 *
 */
public class CommandHandler extends Properties {
}
