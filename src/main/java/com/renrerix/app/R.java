package com.renrerix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ambar = 0x7f05001b;
        public static int azul = 0x7f05001e;
        public static int bg = 0x7f050023;
        public static int escuro_botao = 0x7f05005e;
        public static int linha = 0x7f050063;
        public static int musgo = 0x7f0502f7;
        public static int neon = 0x7f0502f8;
        public static int surf = 0x7f050309;
        public static int surf2 = 0x7f05030a;
        public static int tinta = 0x7f050311;
        public static int verm = 0x7f050314;
        private color() {}
    }

    public static final class drawable {
        public static int banner_depois = 0x7f070079;
        public static int banner_nav = 0x7f07007a;
        public static int bg_splash = 0x7f07007b;
        public static int btn_prim = 0x7f070080;
        public static int btn_verm = 0x7f070085;
        public static int card_bg = 0x7f070086;
        public static int chip_bg = 0x7f070087;
        public static int ic_launcher_bg = 0x7f070097;
        public static int ic_launcher_fg = 0x7f070098;
        public static int input_bg = 0x7f0700a2;
        public static int logo_mc = 0x7f0700a3;
        public static int nav_ponto = 0x7f0700f1;
        public static int nav_ponto_livre = 0x7f0700f2;
        public static int nav_seta = 0x7f0700f3;
        public static int pill_bg = 0x7f070102;
        public static int rua_atual_bg = 0x7f070103;
        public static int veic_audi = 0x7f070107;
        public static int veic_seta = 0x7f070108;
        public static int veic_vazio = 0x7f070109;
        public static int velo_bg = 0x7f07010a;
        private drawable() {}
    }

    public static final class id {
        public static int barraBusca = 0x7f080051;
        public static int btnIr = 0x7f080059;
        public static int btnMinhaLoc = 0x7f08005a;
        public static int btnRecentrar = 0x7f08005b;
        public static int campoBusca = 0x7f08005d;
        public static int cardAcoes = 0x7f08005f;
        public static int cardLugar = 0x7f080060;
        public static int cardMeta = 0x7f080061;
        public static int cardNome = 0x7f080062;
        public static int centro = 0x7f080068;
        public static int chips = 0x7f08006d;
        public static int chipsScroll = 0x7f08006e;
        public static int entrar = 0x7f0800a8;
        public static int f1 = 0x7f0800ad;
        public static int f2 = 0x7f0800ae;
        public static int f3 = 0x7f0800af;
        public static int f4 = 0x7f0800b0;
        public static int fabFav = 0x7f0800b1;
        public static int fabHist = 0x7f0800b2;
        public static int fabLoc = 0x7f0800b3;
        public static int fabRadar = 0x7f0800b4;
        public static int fabReport = 0x7f0800b5;
        public static int fabSkin = 0x7f0800b6;
        public static int fabs = 0x7f0800b7;
        public static int feats = 0x7f0800b9;
        public static int listaSug = 0x7f0800f0;
        public static int logo = 0x7f0800f1;
        public static int mapa = 0x7f0800f3;
        public static int navDepois = 0x7f08012e;
        public static int navDepoisSeta = 0x7f08012f;
        public static int navDist = 0x7f080130;
        public static int navEnc = 0x7f080131;
        public static int navEta = 0x7f080132;
        public static int navInstr = 0x7f080133;
        public static int navManobra = 0x7f080134;
        public static int navRest = 0x7f080135;
        public static int navRodape = 0x7f080136;
        public static int navRua = 0x7f080137;
        public static int navSom = 0x7f080138;
        public static int navTopo = 0x7f080139;
        public static int navVeic = 0x7f08013a;
        public static int painelRota = 0x7f08015c;
        public static int rodape = 0x7f080176;
        public static int rotaBox = 0x7f080177;
        public static int sub = 0x7f0801af;
        public static int titulo = 0x7f0801d4;
        public static int toast2 = 0x7f0801d5;
        public static int veiculoSeta = 0x7f0801ea;
        public static int velo = 0x7f0801eb;
        public static int veloV = 0x7f0801ec;
        private id() {}
    }

    public static final class layout {
        public static int activity_map = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Fab = 0x7f100122;
        public static int FeatItem = 0x7f100123;
        public static int NavBtn = 0x7f100138;
        public static int Theme_RenreRix = 0x7f10022a;
        private style() {}
    }
}
