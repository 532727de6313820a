package com.example.adegaselect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Collects name, e-mail and CPF and validates all three. Only name and e-mail are remembered for
 * the next visit, while the CPF goes to CheckoutActivity only as an extra.
 */
public class CustomerDataActivity extends AppCompatActivity {

    private TextInputEditText edtNomeCliente, edtEmailCliente, edtCpfCliente;
    private TextInputLayout layoutNome, layoutEmail, layoutCpf;
    private MaterialButton btnIrParaPagamento;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_data);

        // The file name and the "last_name"/"last_email" keys must stay the same between the write
        // below and the read in onCreate.
        preferences = getSharedPreferences("AdegaPrefs", MODE_PRIVATE);

        // Configura a Barra Superior
        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Meus Dados");
        }

        // Vincula as caixas de texto e containers
        layoutNome = findViewById(R.id.layoutNome);
        layoutEmail = findViewById(R.id.layoutEmail);
        layoutCpf = findViewById(R.id.layoutCpf);

        edtNomeCliente = findViewById(R.id.edtNomeCliente);
        edtEmailCliente = findViewById(R.id.edtEmailCliente);
        edtCpfCliente = findViewById(R.id.edtCpfCliente);

        btnIrParaPagamento = findViewById(R.id.btnIrParaPagamento);

        // Preenche com o nome e o e-mail salvos da última vez
        edtNomeCliente.setText(preferences.getString("last_name", ""));
        edtEmailCliente.setText(preferences.getString("last_email", ""));

        // INICIA A MÁSCARA DO CPF (apenas números viram pontos e traços ao digitar)
        configurarMascaraCpf();

        btnIrParaPagamento.setOnClickListener(v -> validarEAvancar());
    }

    private void validarEAvancar() {
        String nome = edtNomeCliente.getText().toString().trim();
        String email = edtEmailCliente.getText().toString().trim();

        // Pega o CPF e remove a máscara (.-) para guardar os 11 números puros
        String cpfLimpo = edtCpfCliente.getText().toString().replaceAll("[^0-9]", "");

        // All three checks always run, so every invalid field shows its error at once.
        boolean isValid = true;

        // 1. Validação do Nome
        if (nome.isEmpty()) {
            layoutNome.setError("O nome é obrigatório");
            isValid = false;
        } else {
            layoutNome.setError(null);
        }

        // 2. Validação do E-mail
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            layoutEmail.setError("E-mail inválido");
            isValid = false;
        } else {
            layoutEmail.setError(null);
        }

        // 3. Validação do CPF pelos dígitos verificadores
        if (cpfLimpo.length() != 11) {
            layoutCpf.setError("CPF deve ter 11 dígitos");
            isValid = false;
        } else if (!isCPFValid(cpfLimpo)) {
            layoutCpf.setError("CPF inválido. Verifique os números.");
            isValid = false;
        } else {
            layoutCpf.setError(null);
        }

        // Se tudo estiver certo, salva nome e e-mail e avança
        if (isValid) {
            preferences.edit()
                    .putString("last_name", nome)
                    .putString("last_email", email)
                    .apply();

            // This screen is not finished, so going back from checkout returns here with the
            // fields still filled.
            Intent intent = new Intent(this, CheckoutActivity.class);
            intent.putExtra("cliente_nome", nome);
            intent.putExtra("cliente_email", email);
            intent.putExtra("cliente_cpf", cpfLimpo);

            startActivity(intent);
        }
    }

    // ALGORITMO MATEMÁTICO PARA VALIDAR CPF (Sem chamar API externa)
    private boolean isCPFValid(String cpf) {
        // Bloqueia CPFs com todos os dígitos iguais (ex: 111.111.111-11, 000.000.000-00, etc)
        if (cpf.matches("^(0{11}|1{11}|2{11}|3{11}|4{11}|5{11}|6{11}|7{11}|8{11}|9{11})$")) {
            return false;
        }

        // Check digits use mod 11. For "11144477735", the first nine digits with weights 10 to 2
        // sum to 162. 162 mod 11 is 8, and 11 - 8 gives 3. The ten digits with weights 11 to 2 sum
        // to 204. 204 mod 11 is 6, and 11 - 6 gives 5. That yields "35", so the CPF is valid.
        int soma = 0;
        int peso = 10;
        try {
            // Validação do primeiro dígito verificador
            for (int i = 0; i < 9; i++) {
                soma += (cpf.charAt(i) - '0') * peso--;
            }
            int resto = 11 - (soma % 11);
            // A remainder of 0 or 1 gives 11 or 10, and both map to the digit '0'.
            char digito1 = (resto == 10 || resto == 11) ? '0' : (char) (resto + '0');

            soma = 0;
            peso = 11;
            // Validação do segundo dígito verificador
            for (int i = 0; i < 10; i++) {
                soma += (cpf.charAt(i) - '0') * peso--;
            }
            resto = 11 - (soma % 11);
            char digito2 = (resto == 10 || resto == 11) ? '0' : (char) (resto + '0');

            // Confirma se os dígitos calculados são idênticos aos informados
            return (digito1 == cpf.charAt(9) && digito2 == cpf.charAt(10));
        } catch (Exception e) {
            return false;
        }
    }

    // FUNÇÃO PARA FORMATAR AO DIGITAR
    private void configurarMascaraCpf() {
        // Rebuilds the mask on every change and always moves the cursor to the end. Digits past
        // the eleventh are dropped because the loop stops at the end of the mask.
        edtCpfCliente.addTextChangedListener(new TextWatcher() {
            private boolean isUpdating = false;
            private final String mask = "###.###.###-##";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText below fires this callback again. The flag skips that single nested
                // call and resets itself.
                if (isUpdating) {
                    isUpdating = false;
                    return;
                }

                String unmasked = s.toString().replaceAll("[^0-9]", ""); // Pega só os números
                StringBuilder formatted = new StringBuilder();

                int i = 0;
                for (char m : mask.toCharArray()) {
                    // A separator is added only when a digit follows it, so "1234" becomes "123.4"
                    // and "123" stays "123", with no trailing dot.
                    if (m != '#') {
                        if (unmasked.length() > i) {
                            formatted.append(m); // Insere os pontos e traços da máscara
                        }
                    } else {
                        try {
                            formatted.append(unmasked.charAt(i)); // Insere os números no lugar dos #
                            i++;
                        } catch (Exception e) {
                            // charAt throws once the typed digits run out, which ends the
                            // formatting early.
                            break;
                        }
                    }
                }

                isUpdating = true;
                edtCpfCliente.setText(formatted.toString());
                edtCpfCliente.setSelection(formatted.length()); // Move o cursor para o final
                layoutCpf.setError(null); // Limpa o erro se o cliente estiver corrigindo
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish(); // Fecha a tela e volta para a anterior
        return true;
    }
}
