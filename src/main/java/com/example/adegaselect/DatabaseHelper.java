/*
 * Keeps a seeded wine catalogue and a cart in one SQLite file, which onCreate builds on first open
 * and onUpgrade rebuilds. Cart writes go through adicionarAoCarrinho and atualizarQuantidade,
 * which keep one row per wine and drop a row once its quantity reaches zero. Reads go either
 * through lerLinhas, which turns every column into a string, or through SUM queries for the badge
 * and the total.
 */
package com.example.adegaselect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Banco local do app: o catálogo de vinhos (tabela vinhos) e o carrinho (tabela carrinho). As
 * linhas saem como mapas de texto, chaveados pelos nomes das colunas, que as telas convertem.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "adega_select.db";
    /**
     * Raising this number makes onUpgrade drop both tables on the next open, so the cart is lost
     * and the catalogue is seeded again.
     */
    private static final int DATABASE_VERSION = 1;

    // Catálogo de exemplo: nome, tipo, safra, preço, descrição, hash da blockchain
    private static final Object[][] VINHOS_INICIAIS = {
            {"Malbec Reserva", "Tinto", "2019", 89.90,
                    "Tinto encorpado, com notas de ameixa e especiarias.", "0x7a3f9c1e5b2d8a64"},
            {"Cabernet Sauvignon Gran", "Tinto", "2018", 129.50,
                    null, "0x1c8e4b7f02d9a3e5"},
            {"Chardonnay Costa Sul", "Branco", "2021", 74.00,
                    "Branco fresco, com toque de baunilha e frutas tropicais.", "0x9b2d6e1a4c7f3085"},
            {"Rosé de Provence", "Rosé", "2022", 99.90,
                    "Rosé leve e floral, ideal para dias quentes.", null},
            {"Espumante Moscatel", "Espumante", "2023", 59.90,
                    "Espumante adocicado, com aromas de pêssego e flores.", "0x4e7a0c3b9d1f6a28"},
            {"Suave Colonial", "Suave", "2022", 34.90,
                    "Vinho suave de mesa, fácil de beber.", "0x2f5c8a1e7b3d9046"},
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so the seed rows get ids 1 to 6 in array order. The tests rely on
        // those ids and on ORDER BY id keeping the same order.
        db.execSQL("CREATE TABLE vinhos (id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT, tipo TEXT, "
                + "safra TEXT, preco REAL, imagem_url TEXT, descricao TEXT, hash_blockchain TEXT)");
        // id_vinho is the primary key, so the cart holds at most one row per wine. A second insert
        // for the same wine would fail, which is why adicionarAoCarrinho looks the row up first.
        db.execSQL("CREATE TABLE carrinho (id_vinho INTEGER PRIMARY KEY, nome TEXT, preco REAL, "
                + "quantidade INTEGER, imagem_url TEXT)");

        // Sem imagens no pacote: imagem_url fica vazia e as telas mostram o placeholder
        for (Object[] vinho : VINHOS_INICIAIS) {
            // Each seed row is passed as the bind arguments, so its six values must stay in the
            // order of the six placeholders. A null description or hash is stored as SQL NULL, and
            // the details screen then shows a waiting text in its place.
            db.execSQL("INSERT INTO vinhos (nome, tipo, safra, preco, imagem_url, descricao, hash_blockchain) "
                    + "VALUES (?, ?, ?, ?, '', ?, ?)", vinho);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS vinhos");
        db.execSQL("DROP TABLE IF EXISTS carrinho");
        onCreate(db);
    }

    public List<Map<String, String>> getTodosVinhos() {
        return lerLinhas("SELECT id, nome, tipo, safra, preco, imagem_url, descricao, hash_blockchain "
                + "FROM vinhos ORDER BY id");
    }

    /** Guarda o vinho no carrinho; se ele já estiver lá, soma uma unidade. */
    public boolean adicionarAoCarrinho(int idVinho, String nome, double preco, String imagemUrl) {
        SQLiteDatabase db = getWritableDatabase();
        // The cursor is closed before the update or insert below runs. Adding wine 1 twice gives
        // one row with quantidade 2, and that row keeps the nome, preco and imagem_url of the
        // first call.
        try (Cursor cursor = db.rawQuery("SELECT quantidade FROM carrinho WHERE id_vinho = ?",
                new String[]{String.valueOf(idVinho)})) {
            if (cursor.moveToFirst()) {
                atualizarQuantidade(idVinho, cursor.getInt(0) + 1);
                return true;
            }
        }
        ContentValues values = new ContentValues();
        values.put("id_vinho", idVinho);
        values.put("nome", nome);
        values.put("preco", preco);
        values.put("quantidade", 1);
        values.put("imagem_url", imagemUrl);
        // insert returns -1 on failure, so false means the row was not stored.
        return db.insert("carrinho", null, values) != -1;
    }

    public List<Map<String, String>> getItensCarrinho() {
        return lerLinhas("SELECT id_vinho, nome, preco, quantidade, imagem_url FROM carrinho");
    }

    public int getTotalItensCarrinho() {
        // On an empty cart SUM yields a single NULL row, and the tests expect the badge to read
        // that as 0.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(quantidade) FROM carrinho", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public double getValorTotalCarrinho() {
        // Example: two Malbec at 89.90 and one Espumante at 59.90 give 239.70, computed by SQLite
        // in floating point before the screens format it.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(preco * quantidade) FROM carrinho", null)) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0.0;
        }
    }

    /** Grava a nova quantidade; zero ou menos tira o vinho do carrinho. */
    public void atualizarQuantidade(int idVinho, int quantidade) {
        if (quantidade <= 0) {
            removerDoCarrinho(idVinho);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("quantidade", quantidade);
        getWritableDatabase().update("carrinho", values, "id_vinho = ?", new String[]{String.valueOf(idVinho)});
    }

    public void removerDoCarrinho(int idVinho) {
        getWritableDatabase().delete("carrinho", "id_vinho = ?", new String[]{String.valueOf(idVinho)});
    }

    public void limparCarrinho() {
        getWritableDatabase().delete("carrinho", null, null);
    }

    /**
     * Builds one HashMap per row, keyed by the column names in the SELECT, so callers must use
     * those exact names. Numbers come back as text, for example quantidade as "2", and NULL
     * columns come back as null values.
     */
    private List<Map<String, String>> lerLinhas(String sql) {
        List<Map<String, String>> linhas = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                Map<String, String> linha = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    linha.put(cursor.getColumnName(i), cursor.getString(i));
                }
                linhas.add(linha);
            }
        }
        return linhas;
    }
}
