package com.example.adegaselect;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Confirma o pedido depois do PIX e leva de volta ao catálogo. */
public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        findViewById(R.id.btnVoltarInicio).setOnClickListener(v -> {
            // Fecha as telas da compra que estão acima do catálogo
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP finishes the screens above the existing catalogue. SINGLE_TOP reuses it
            // instead of recreating it, so its onResume refreshes the badge.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });
    }
}
