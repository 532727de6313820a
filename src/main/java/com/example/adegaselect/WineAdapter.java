/*
 * Shows a list of wines, each a map of string fields, in a RecyclerView and filters it in place.
 * onBindViewHolder reads the map at a position, fills the row, loads the image with Glide and
 * wires two clicks. The buy button writes the wine to the cart through DatabaseHelper, and a tap
 * on the row opens WineDetailsActivity with the same fields as string extras. filtrar rebuilds the
 * shown list from the snapshot taken in the constructor and redraws every row.
 */
package com.example.adegaselect;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WineAdapter extends RecyclerView.Adapter<WineAdapter.WineViewHolder> {

    /**
     * The shown list is the caller's own list object, not a copy, so filtrar clears and refills it
     * in place and the caller sees the change.
     */
    private final List<Map<String, String>> wineList;
    /**
     * This snapshot is taken once, at construction. filtrar always rebuilds from it, so a filter
     * restores only the entries that were present then.
     */
    private final List<Map<String, String>> wineListFull;
    private final Context context;
    private final DatabaseHelper dbHelper;

    public WineAdapter(Context context, List<Map<String, String>> wineList, DatabaseHelper dbHelper) {
        this.context = context;
        this.wineList = wineList;
        this.wineListFull = new ArrayList<>(wineList); // Cópia de segurança
        this.dbHelper = dbHelper;
    }

    @NonNull
    @Override
    public WineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_wine, parent, false);
        return new WineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WineViewHolder holder, int position) {
        // Fields are read into locals once here and captured by the click lambdas below, so each
        // listener keeps the values of the wine bound at this moment.
        Map<String, String> wine = wineList.get(position);

        // Resgatando dados
        String id = wine.get("id");
        String nome = wine.get("nome");
        String tipo = wine.get("tipo");
        String safra = wine.get("safra");
        String precoStr = wine.get("preco");
        String urlImagem = wine.get("imagem_url");
        String descricao = wine.get("descricao");
        String hashBlockchain = wine.get("hash_blockchain");

        // Preenchendo a interface
        holder.txtWineNome.setText(nome != null ? nome : "Vinho Indisponível");
        // A missing tipo or safra prints as the text null, for example "Tinto | Safra: null".
        holder.txtWineTipo.setText(String.format("%s | Safra: %s", tipo, safra));

        // Formatação monetária (padrão brasileiro com vírgula)
        try {
            // Every comma becomes a dot, so "R$ 89,90" gives 89.9 and shows as "R$ 89,90". A value
            // with both separators, such as "1.234,56", becomes "1.234.56", fails to parse and
            // falls to the catch, as does a null price; the catch then shows the raw value.
            String precoLimpo = precoStr.replace("R$", "").replace(",", ".").trim();
            double precoExibicao = Double.parseDouble(precoLimpo);
            holder.txtWinePreco.setText(String.format("R$ %.2f", precoExibicao).replace(".", ","));
        } catch (Exception e) {
            holder.txtWinePreco.setText("R$ " + precoStr);
        }

        // Carregamento de imagem com Glide
        Glide.with(context)
                .load(urlImagem)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(16)))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.imgWine);

        // Ação de Compra Rápida
        holder.btnBuy.setOnClickListener(v -> {
            try {
                // The price is parsed again from the same raw string with the same rules as the
                // display, so a price that could not be shown as a number also ends in the error
                // toast.
                String precoLimpo = precoStr.replace("R$", "").replace(",", ".").trim();
                double precoFormatado = Double.parseDouble(precoLimpo);

                // A missing or non-numeric id throws here and ends in the error toast; nothing is
                // added in that case. A failed insert ends there too.
                if (!dbHelper.adicionarAoCarrinho(Integer.parseInt(id), nome, precoFormatado, urlImagem)) {
                    throw new IllegalStateException("Vinho não gravado no carrinho");
                }
                Toast.makeText(context, "🛒 Adicionado ao carrinho!", Toast.LENGTH_SHORT).show();

                // Atualiza a UI na Activity principal se necessário
                if (context instanceof MainActivity) {
                    ((MainActivity) context).atualizarBadgeCarrinho();
                }
            } catch (Exception e) {
                Toast.makeText(context, "Erro ao adicionar produto.", Toast.LENGTH_SHORT).show();
            }
        });

        // Abre a tela de detalhes do vinho
        holder.itemView.setOnClickListener(v -> {
            // Only the raw strings are passed; the details screen parses preco itself, with its
            // own handling of thousands separators.
            Intent intent = new Intent(context, WineDetailsActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("nome", nome);
            intent.putExtra("preco", precoStr);
            intent.putExtra("tipo", tipo);
            intent.putExtra("safra", safra);
            intent.putExtra("imagem_url", urlImagem);
            intent.putExtra("descricao", descricao);
            intent.putExtra("hash_blockchain", hashBlockchain);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return wineList.size();
    }

    // Lógica de busca (Filtro)
    public void filtrar(String textoBusca) {
        // The shown list is emptied first, so whichever branch runs, it ends up holding only the
        // snapshot entries that branch adds, and a single notifyDataSetChanged redraws it.
        wineList.clear();
        if (textoBusca == null || textoBusca.isEmpty() || textoBusca.equalsIgnoreCase("Todos")) {
            wineList.addAll(wineListFull);
        } else {
            String busca = textoBusca.toLowerCase().trim();
            for (Map<String, String> item : wineListFull) {
                String nome = item.get("nome") != null ? item.get("nome").toLowerCase() : "";
                String tipo = item.get("tipo") != null ? item.get("tipo").toLowerCase() : "";

                // The name matches on a substring, but the type only as a whole word: searching
                // "tin" finds "Tinto Reserva" by name, yet a wine whose tipo is "Tinto" matches
                // only if its name also contains "tin".
                if (nome.contains(busca) || tipo.equalsIgnoreCase(busca)) {
                    wineList.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The holder looks up the row's views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public static class WineViewHolder extends RecyclerView.ViewHolder {
        ImageView imgWine;
        TextView txtWineNome, txtWineTipo, txtWinePreco;
        MaterialButton btnBuy;

        public WineViewHolder(@NonNull View itemView) {
            super(itemView);
            imgWine = itemView.findViewById(R.id.imgWine);
            txtWineNome = itemView.findViewById(R.id.txtWineNome);
            txtWineTipo = itemView.findViewById(R.id.txtWineTipo);
            txtWinePreco = itemView.findViewById(R.id.txtWinePreco);
            btnBuy = itemView.findViewById(R.id.btnBuy);
        }
    }
}
